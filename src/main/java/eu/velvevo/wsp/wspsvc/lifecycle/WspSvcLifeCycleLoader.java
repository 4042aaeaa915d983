/*
 * Builds a WspSvcLifeCycle from SAX events. The root element creates the service from its code.
 * The other elements depend on document order: role elements attach to the most recent state, role
 * conditions to the most recent role variation, and transition restrictions to the most recent
 * transition. Elements this loader does not recognise go to the base loader.
 */
package eu.velvevo.wsp.wspsvc.lifecycle;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

import org.xml.sax.Attributes;

public class WspSvcLifeCycleLoader extends WspSvcLoaderBase {
  
  protected ILcTransition fCurrentTransition;
  protected LcState fCurrentState;
  protected LcState.RoleVariation fCurrentRoleVariation;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fSvc = new WspSvcLifeCycle(vCode);
      } catch (Exception e) {
        // A failed construction is published as an error rather than thrown out of the parser
        // callback.
        LogMgr.publishException(e, "Loading service '%s' failed.", ILogMsg.LogType.Error, vCode);
      }
    } else if (pLocalName == "state") { // NOSONAR
      String vCodeState = pAttributes.getValue("code");
      // This state becomes the target of the role elements that follow, until the next state
      // element.
      fCurrentState = new LcState(vCodeState);
      ((WspSvcLifeCycle) fSvc).addState(fCurrentState);
    } else if (pLocalName == "addRole" && fCurrentState != null) { // NOSONAR
      String vRole = pAttributes.getValue("role");
      // true marks a role to add and false a role to remove; the variation becomes current for the
      // condition elements that follow.
      fCurrentRoleVariation = new LcState.RoleVariation(vRole, true);
      fCurrentState.addRoleVariation(fCurrentRoleVariation);
    } else if (pLocalName == "removeRole" && fCurrentState != null) { // NOSONAR
      String vRole = pAttributes.getValue("role");
      fCurrentRoleVariation = new LcState.RoleVariation(vRole, false);
      fCurrentState.addRoleVariation(fCurrentRoleVariation);
    } else if (pLocalName == "ifRolePresent" && fCurrentRoleVariation != null) { // NOSONAR
      String vRole = pAttributes.getValue("role");
      fCurrentRoleVariation.addCondition(new LcState.IfRoleCond(vRole, true));
    } else if (pLocalName == "ifRoleAbsent" && fCurrentRoleVariation != null) { // NOSONAR
      String vRole = pAttributes.getValue("role");
      fCurrentRoleVariation.addCondition(new LcState.IfRoleCond(vRole, false));
    } else if (pLocalName == "simpleTransition") { // NOSONAR
      String vCodeTransition = pAttributes.getValue("code");
      String vTargetState = pAttributes.getValue("targetState");
      fCurrentTransition = new SimpleTransition(vCodeTransition, vTargetState);
      String vTriggerOnUpdateItem = pAttributes.getValue("triggerOnUpdateItem");
      // Without the attribute the transition keeps its default trigger setting.
      if (null != vTriggerOnUpdateItem) ((SimpleTransition) fCurrentTransition).fTriggerOnUpdateItem = Boolean.parseBoolean(vTriggerOnUpdateItem);
      ((WspSvcLifeCycle) fSvc).addTransition(fCurrentTransition);
    } else if (pLocalName == "restrictFromState") { // NOSONAR
      ((SimpleTransition) fCurrentTransition).addRestrictState(pAttributes.getValue("refState"));
    } else if (pLocalName == "restrictType") { // NOSONAR
      ((SimpleTransition) fCurrentTransition).addRestrictType(pAttributes.getValue("code"));
    } else {
      // The base loader's return value is passed through for every other element.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
  

}
