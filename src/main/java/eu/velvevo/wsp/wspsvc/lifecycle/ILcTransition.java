package eu.velvevo.wsp.wspsvc.lifecycle;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;

/**
 * Transition of a life cycle, bound to the service that holds it.
 */
public interface ILcTransition {

  public String getCodeTransition();

  /** A copy of this transition bound to pSvc. */
  public ILcTransition cloneAndInitTransition(WspSvcLifeCycle pSvc);

  /** The transition that pSvc keeps when this one overrides pTransition, its transition of the same code. */
  public ILcTransition overrideTransition(ILcTransition pTransition, WspSvcLifeCycle pSvc);

  /** Binds the transition to pSvc once the service is linked to its workspace. */
  public void initAndLink(WspSvcLifeCycle pSvc);

  public void writeXml(IXmlWriter pWriter) throws Exception;

  /** Whether the transition may run on the item. */
  public boolean matchPreconditions(IWspSrc pItem, IDialog pDialog) throws Exception;

  public void executeTransition(IWspSrc pItem, IDialog pDialog) throws Exception;
}
