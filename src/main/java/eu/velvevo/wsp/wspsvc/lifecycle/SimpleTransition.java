package eu.velvevo.wsp.wspsvc.lifecycle;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Transition that sets the target state on the item. It may be restricted to some states of origin (the item's
 * state as the service knows it, "?" standing for the unknown ones) and to some item types (their uriSs).
 */
public class SimpleTransition implements ILcTransition, Cloneable {

  protected final String fCodeTransition;

  protected final String fTargetState;

  /** Read from the configuration and written back by writeXml. */
  protected boolean fTriggerOnUpdateItem;

  /** null: any state or type. */
  protected Set<String> fRestrictStates;

  protected Set<String> fRestrictTypes;

  protected WspSvcLifeCycle fSvc;

  public SimpleTransition(String pCodeTransition, String pTargetState) {
    fCodeTransition = pCodeTransition;
    fTargetState = pTargetState;
  }

  public void addRestrictState(String pCodeState) {
    if (fRestrictStates == null)
      fRestrictStates = new LinkedHashSet<String>();
    fRestrictStates.add(pCodeState);
  }

  public void addRestrictType(String pUriSs) {
    if (fRestrictTypes == null)
      fRestrictTypes = new LinkedHashSet<String>();
    fRestrictTypes.add(pUriSs);
  }

  @Override
  public String getCodeTransition() {
    return fCodeTransition;
  }

  /** The restrictions are shared: they do not change once loaded. */
  @Override
  public ILcTransition cloneAndInitTransition(WspSvcLifeCycle pSvc) {
    try {
      SimpleTransition vClone = (SimpleTransition) clone();
      vClone.fSvc = pSvc;
      return vClone;
    } catch (CloneNotSupportedException e) {
      throw TunneledException.wrap(e);
    }
  }

  /** This transition replaces pTransition. */
  @Override
  public ILcTransition overrideTransition(ILcTransition pTransition, WspSvcLifeCycle pSvc) {
    return cloneAndInitTransition(pSvc);
  }

  @Override
  public void initAndLink(WspSvcLifeCycle pSvc) {
    fSvc = pSvc;
  }

  @Override
  public boolean matchPreconditions(IWspSrc pItem, IDialog pDialog) throws Exception {
    if (fRestrictStates != null) {
      LcState vState = fSvc.getStateOrUnknown(SrcFeatureLifeCycle.getLcState(pItem));
      if (vState == null || !fRestrictStates.contains(vState.getCodeState()))
        return false;
    }
    if (fRestrictTypes != null) {
      IItemType vType = pItem.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
      return vType != null && fRestrictTypes.contains(vType.getUriSs());
    }
    return true;
  }

  /** Records the target state, now, by the user of the dialog. */
  @Override
  public void executeTransition(IWspSrc pItem, IDialog pDialog) throws Exception {
    pItem.getAspect(ILifeCycleAspect.TYPE).updateLc(fTargetState, System.currentTimeMillis(), pDialog.getContextUser().getAccount());
  }

  @Override
  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("simpleTransition");
    pWriter.writeAttribute("code", fCodeTransition);
    pWriter.writeAttribute("targetState", fTargetState);
    pWriter.writeAttribute("triggerOnUpdateItem", String.valueOf(fTriggerOnUpdateItem));
    pWriter.writeEndOpenTag();
    writeRestrictions(pWriter, fRestrictStates, "restrictFromState", "refState");
    writeRestrictions(pWriter, fRestrictTypes, "restrictType", "code");
    pWriter.writeCloseTag("simpleTransition");
  }

  protected static void writeRestrictions(IXmlWriter pWriter, Set<String> pValues, String pTag, String pAtt) throws Exception {
    if (pValues != null)
      for (String vValue : pValues) {
        pWriter.writeStartTag(pTag);
        pWriter.writeAttribute(pAtt, vValue);
        pWriter.writeEndOpenTag();
        pWriter.writeCloseTag(pTag);
      }
  }
}
