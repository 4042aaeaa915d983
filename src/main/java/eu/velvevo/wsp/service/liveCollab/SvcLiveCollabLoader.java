/*
 * Builds a SvcLiveCollab from its XML declaration: the root element creates the service and
 * declares it in the universe under its code attribute. Each known child element, such as
 * serverPort or nodeJsExePath, turns its attributes into an IServiceData through xNewDonnee and
 * hands it to the matching setter.
 */
package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcLiveCollabLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcLiveCollab();
        fCurrentService.declareInUniverse(fUnivers, vCode);
      } catch (Exception e) {
        // A failure is logged with the service code and the source URI rather than thrown, and
        // parsing carries on.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
    } else if (pLocalName.equals("distantServer")) {
      ((SvcLiveCollab) fCurrentService).setDistantServer(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("serverScriptPath")) {
      ((SvcLiveCollab) fCurrentService).setServerScriptPath(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("serverPort")) {
      ((SvcLiveCollab) fCurrentService).setServerPort(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("serverLogPath")) {
      ((SvcLiveCollab) fCurrentService).setServerLogPath(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("serverLogDebug")) {
      ((SvcLiveCollab) fCurrentService).setServerLogDebug(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("nodeJsExePath")) {
      ((SvcLiveCollab) fCurrentService).setNodeJsExePath(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("nodeJsLibPath")) {
      ((SvcLiveCollab) fCurrentService).setNodeJsLibPath(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("nodeJsDebugMode")) {
      ((SvcLiveCollab) fCurrentService).setNodeDebugMode(xNewDonnee(pAttributes));
    } else {
      // Elements this loader does not know are left to SvcWspBaseLoader, whose result is returned.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
