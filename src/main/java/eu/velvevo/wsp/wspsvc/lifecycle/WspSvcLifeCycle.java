/*
 * Holds a life cycle service's states and transitions, each keyed by its code, which the loader
 * fills through addState and addTransition. The dialog calls getTransition to find a transition
 * whose preconditions match an item. overrideService merges this service's definitions into
 * another instance of the same type. initAndLinkServices must run once both maps are filled: it
 * links every transition to this service, and it registers the service as a user roles hook only
 * when some state has role variations. overrideRoles then changes a node's role set according to
 * the node's current state.
 */
package eu.velvevo.wsp.wspsvc.lifecycle;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.roles.IUserRolesHook;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.wspsvc.IWspService;
import eu.velvevo.wsp.wspsvc.WspSvcBase;

import java.util.HashMap;
import java.util.Map;

/** 
 * <p>The service defines the LifeCycle states and transitions</p>
 *
 */
public class WspSvcLifeCycle extends WspSvcBase implements IUserRolesHook {
 
  /** The life cycle states */
  protected Map<String, LcState> fStates = new HashMap<String, LcState>(); 
  
  /** The life cycle transitions */
  protected Map<String, ILcTransition> fTransitions = new HashMap<String, ILcTransition>();
  

  public WspSvcLifeCycle(String pSvcCode) {
    super(pSvcCode);
  }
  
  public LcState getState(String pCodeState) {
    return fStates.get(pCodeState);
  }
  
  /** Falls back to the "?" state when the code is unknown. */
  public LcState getStateOrUnknown(String pCodeState) {
    // The "?" entry is the fallback for unknown codes; the result is still null when neither the
    // code nor "?" is defined.
    LcState vSt = fStates.get(pCodeState);
    if (vSt == null) {
      vSt = fStates.get("?");
    }
    return vSt;
  }
  
  @Override
  public IWspService.IWspServiceInternal overrideService(IWspService.IWspServiceInternal pSvc) {
    if (pSvc instanceof WspSvcLifeCycle) {
      WspSvcLifeCycle vSvc = (WspSvcLifeCycle) pSvc;

      // A fresh map is built before merging so that any other holder of the target's old map is
      // not changed; same-code states from this service win, e.g. target {A, B} merged with {B, C}
      // gives A, this service's B, and C.
      if (fStates.size() > 0) {
        vSvc.fStates = new HashMap<String, LcState>(vSvc.fStates);
        vSvc.fStates.putAll(fStates);
      }
      
      if (fTransitions.size() > 0) {
        vSvc.fTransitions = new HashMap<String, ILcTransition>(vSvc.fTransitions);
        for (Map.Entry<String, ILcTransition> vEntry : fTransitions.entrySet()) {
          ILcTransition vTargetTransition = vSvc.fTransitions.get(vEntry.getKey());
          if (vTargetTransition == null) {
            // A transition the target lacks is cloned and initialised against the target service,
            // so it refers to vSvc rather than to this service.
            vSvc.addTransition(vEntry.getValue().cloneAndInitTransition(vSvc));
          } else {
            ILcTransition vNewTransition = vEntry.getValue().overrideTransition(vTargetTransition, vSvc);
            // overrideTransition may hand back the target's own object; only a different object
            // replaces the entry.
            if (vNewTransition != vTargetTransition) {
              vSvc.addTransition(vNewTransition);
            }
          }
        }
      }
      // The target service is returned, now carrying the merged definitions, not this instance.
      return pSvc;
    } else {
      return super.overrideService(pSvc);
    }
  }
  
  @Override
  public void initAndLinkServices() {
    boolean vAddUserRoleHook = false;
    // Without any role variation the hook is never registered, so overrideRoles is not reached
    // through it.
    for (LcState vSt : fStates.values()) {
      if (vSt.fRoleVariations != null) {
        vAddUserRoleHook = true;
        break;
      }
    }
    if (vAddUserRoleHook) {
      fWsp.registerHook(IUserRolesHook.class, this);
    }
    
    for (ILcTransition vTransition : fTransitions.values()) {
      vTransition.initAndLink(this);
    }
  }

  @Override
  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("service");
    pWriter.writeAttribute("code", fCode);
    pWriter.writeAttribute("type", fInitType);
    pWriter.writeEndOpenTag();
    for (ILcTransition vTransition : fTransitions.values()) {
      vTransition.writeXml(pWriter);
    }
    for (LcState vState : fStates.values()) {
      vState.writeXml(pWriter);
    }
    pWriter.writeCloseTag("service");
  }
  
  /**
   * Returns null both for an unknown code and for a transition whose preconditions fail on this
   * item; checked exceptions are rethrown unchecked through TunneledException.
   */
  public ILcTransition getTransition(IWspSrc pItemNode, String pCodeTransition, IDialog pDialog) {
    try {
      ILcTransition vTransition = fTransitions.get(pCodeTransition);
      if (vTransition == null) {
        return null;
      }
      return vTransition.matchPreconditions(pItemNode, pDialog) ? vTransition : null;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
  
  @Override
  public ISvcDialog newDialog() {
    return new WspSvcLifeCycleDialog(this);
  }

  @Override
  public void overrideRoles(ISrcContent pNode, RolesSet pSetToUpdate) throws Exception {
    String vState = SrcFeatureLifeCycle.getLcState(pNode);
    // Nodes with no life cycle state keep their roles unchanged.
    if (vState == null) {
      return;
    }
    LcState vSt = getStateOrUnknown(vState);
    if (vSt == null) {
      return;
    }
    vSt.overrideRoles(pNode, pSetToUpdate);
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    // Transitions are cloned one by one and bound to the clone, so the clone's transitions never
    // point back at this instance; fStates is left as super.clone set it.
    WspSvcLifeCycle vClone = (WspSvcLifeCycle) super.clone();
    Map<String, ILcTransition> vNewTransitions = new HashMap<String, ILcTransition>(fTransitions.size());
    for (Map.Entry<String, ILcTransition> vEntry : fTransitions.entrySet()) {
      vNewTransitions.put(vEntry.getKey(), vEntry.getValue().cloneAndInitTransition(vClone));
    }
    vClone.fTransitions = vNewTransitions;
    return vClone;
  }

  protected void addTransition(ILcTransition pTransition) {
    // A transition with an existing code replaces the earlier one, and the same holds for states
    // in addState.
    fTransitions.put(pTransition.getCodeTransition(), pTransition);
  }
  
  protected void addState(LcState pState) {
    fStates.put(pState.getCodeState(), pState);
  }
  

}
