package eu.velvevo.wsp.repos;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.wspodb.wsp.histo.HistoControllerLoader;

import org.xml.sax.Attributes;

/**
 * Loader of the repository service: root attributes code and orientDbDriver; children histoController and
 * histoControllerPrivateFolder, read by HistoControllerLoader.
 */
public class SvcRepositoryOdbLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcRepositoryOdb(pAttributes.getValue("orientDbDriver"));
        fCurrentService.declareInUniverse(fUnivers, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
      return true;
    }
    boolean vPrivate = pLocalName.equals("histoControllerPrivateFolder");
    if (!vPrivate && !pLocalName.equals("histoController")) return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    HistoControllerLoader vLoader = new HistoControllerLoader();
    vLoader.startElement(pUri, pLocalName, pQName, pAttributes);
    if (vPrivate) ((SvcRepositoryOdb) fCurrentService).fHistoControllerPrivateFolder = vLoader.getLoadedObject();
    else ((SvcRepositoryOdb) fCurrentService).fHistoController = vLoader.getLoadedObject();
    return false;
  }
}
