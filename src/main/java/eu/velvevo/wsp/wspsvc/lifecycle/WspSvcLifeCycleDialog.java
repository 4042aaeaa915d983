/*
 * Runs one life cycle transition on a list of items named by refUris. The caller sets the refUris
 * and the transition code; ExecTransition is the default action. Execution first resolves every
 * refUri to an item, then for each item fetches the transition with its preconditions checked and
 * executes it. Failures are caught and kept in fError instead of being thrown, so callers read
 * getError after execution.
 */
package eu.velvevo.wsp.wspsvc.lifecycle;

import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.wspsvc.WspSvcDialogBase;

import java.util.ArrayList;
import java.util.List;

public class WspSvcLifeCycleDialog extends WspSvcDialogBase {
  
  public static final String CDACTION_EXECTRANSITION   = "ExecTransition";
  
 
  public static String sWspSvcLifeCycleReader = "WspSvcLifeCycleReader";
  public static String sWspSvcLifeCycleSender = "WspSvcLifeCycleSender";

  /** The refUris of the items to update */
  protected List<String> fParamRefUris = null;
  
  /** The code of the transition to execute */
  protected String       fParamCodeTransition = null;
  
  /** The items resolved from the refUris */
  protected List<IWspSrc> fSrcNodes = null;
  
  /** The error raised while executing the dialog */
  protected ILogMsg fError = null;
  

  public WspSvcLifeCycleDialog(WspSvcLifeCycle pService) {
    super(pService);
  }
  
  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  public List<String> getParamRefUris() {
    return fParamRefUris;
  }
  
  public void setParamCodeTransition(String pParamCodeTransition) {
    fParamCodeTransition = pParamCodeTransition;
  }
  
  public String getParamCodeTransition() {
    return fParamCodeTransition;
  }
  

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    // The reader and sender names come from static fields that are not final, so they can be
    // reassigned for every dialog.
    return sWspSvcLifeCycleReader;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sWspSvcLifeCycleSender;
  }
  
  public List<IWspSrc> getSrcNodes() {
    return fSrcNodes;
  }
  
  public ILogMsg getError() {
    return fError;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_EXECTRANSITION;
  }
  
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // For ExecTransition the dialog itself is the result, whether or not an error was recorded.
    IDialog vResult = this;
    try {
      String vCdAction = getCdAction();
      if (CDACTION_EXECTRANSITION.equals(vCdAction)) {
        // findSrc records its own failure in fError instead of throwing; then no item moves.
        findSrc();
        if (fError != null) {
          return vResult;
        }
        WspSvcLifeCycle vSvc = (WspSvcLifeCycle) fService;
        // Items are processed in list order and the loop stops at the first failure, so earlier
        // items stay transitioned; e.g. with three items where the second fails its preconditions,
        // the first has moved and the third is untouched.
        for (IWspSrc vSrcNode : fSrcNodes) {
          ILcTransition vTransition = vSvc.getTransition(vSrcNode, fParamCodeTransition, this);
          if (vTransition == null) {
            throw LogMgr.newException("Life cycle transition '"+fParamCodeTransition+"' not found for '"+vSrcNode.getSrcUri()+"'.");
          }
          vTransition.executeTransition(vSrcNode, this);
        }
      } else {
        vResult = super.xExecuteDialog();
      }
    } catch (Exception e) {
      // Any exception, including one from the base action, ends up in fError and is not rethrown.
      fError = LogMgr.getMessage(e);
    }
    return vResult;
  }

  protected void findSrc() throws Exception {
    try {
      // A null or empty list counts as an error, so a transition never runs on zero items.
      if (fParamRefUris == null || fParamRefUris.size() == 0) {
        throw new ScException("No refUri defined");
      }
      // The list is rebuilt on each call; a failure may leave it partly filled, but fError is then
      // set and xExecuteDialog stops before using it.
      fSrcNodes = new ArrayList<IWspSrc>(fParamRefUris.size());
      for (String vRefUri : fParamRefUris) {
        // Each refUri is looked up from the workspace root node, found at the empty URI.
        IWspSrc vSrcNode = (IWspSrc) SrcFeatureIds.findNodeByRefUri(getWorkspace().findNodeByUri(""), vRefUri);
        if (vSrcNode == null) {
          throw new ScException("refUri not found : "+vRefUri);
        }
        fSrcNodes.add(vSrcNode);
      }
    } catch (Exception e) {
      LogMgr.addMessage(e, "Fail to get srcNodes for refUris : "+fParamRefUris);
      fError = LogMgr.getMessage(e);
    }
  }


}
