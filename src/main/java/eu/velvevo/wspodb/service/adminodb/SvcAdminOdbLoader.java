package eu.velvevo.wspodb.service.adminodb;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader of the SvcAdminOdb service: root attributes code and orientDbDriver.
 */
public class SvcAdminOdbLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (!isRootElt()) return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    String vCode = pAttributes.getValue("code");
    try {
      SvcAdminOdb vSvc = new SvcAdminOdb();
      vSvc.setDriverName(pAttributes.getValue("orientDbDriver"));
      fCurrentService = vSvc;
      vSvc.declareInUniverse(fUnivers, vCode);
    } catch (Exception e) {
      LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
    }
    return true;
  }
}
