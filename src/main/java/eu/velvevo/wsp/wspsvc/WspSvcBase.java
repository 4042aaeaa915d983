package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.repos.IRepository;

import java.util.List;

/**
 * Base of the workspace services. The service declared in the universe is the model: each workspace of its
 * repository gets a clone linked to it (linkToWsp), and the dialogs of the model run on the workspace's clone.
 */
public abstract class WspSvcBase extends SvcBase implements IWspService.IWspServiceInternal, Cloneable {

  /** Type given in the configuration, written back by writeXml. */
  protected String fInitType;

  /** Workspace of a clone, null for the model. */
  protected IHWorkspace.IWorkspaceInternal fWsp;

  protected IRepository fRepository;

  public WspSvcBase(String pCode) {
    fCode = pCode;
  }

  /** The overriding service replaces pSvc, unless a subclass merges them. */
  @Override
  public IWspService.IWspServiceInternal overrideService(IWspService.IWspServiceInternal pSvc) {
    return this;
  }

  /** Gives pWsp its own clone of this service, registered as its IWspService hook, then linked. */
  public void linkToWsp(IHWorkspace.IWorkspaceInternal pWsp) throws Exception {
    WspSvcBase vSvc = (WspSvcBase) clone();
    vSvc.fWsp = pWsp;
    pWsp.registerHook(IWspService.class, vSvc);
    vSvc.initAndLinkServices();
  }

  /** The clone of this service that the workspace pWspCode of the repository holds. */
  public WspSvcBase getWspService(String pWspCode) throws Exception {
    IHWorkspace.IWorkspaceInternal vWsp = (IHWorkspace.IWorkspaceInternal) fRepository.getWsp(pWspCode, true);
    List<?> vSvcs = vWsp != null ? vWsp.getHooks(IWspService.class) : null;
    if (vSvcs != null)
      for (Object vSvc : vSvcs)
        if (fCode.equals(((WspSvcBase) vSvc).fCode))
          return (WspSvcBase) vSvc;
    throw LogMgr.newException("No workspace '%s' with the service '%s'.", pWspCode, fCode);
  }
}
