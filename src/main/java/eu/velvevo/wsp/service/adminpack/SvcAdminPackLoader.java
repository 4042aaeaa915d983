package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader of the SvcAdminPack service: root attribute code.
 */
public class SvcAdminPackLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (!isRootElt()) return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    String vCode = pAttributes.getValue("code");
    try {
      fCurrentService = new SvcAdminPack();
      fCurrentService.declareInUniverse(fUnivers, vCode);
    } catch (Exception e) {
      LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
    }
    return true;
  }
}
