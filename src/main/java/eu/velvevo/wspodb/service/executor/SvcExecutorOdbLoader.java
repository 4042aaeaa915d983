/*
 * Builds a SvcExecutorOdb from the root element's attributes and declares it in the universe under
 * its code attribute: an optional orientDbDriver sets the driver name, and poolSize sizes the
 * executor, e.g. "8" gives 8 and an absent value gives -1. Any failure, including a non-numeric
 * poolSize, is published as an error naming the code and source URI rather than thrown. Other
 * elements go to the base loader.
 */
package eu.velvevo.wspodb.service.executor;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader de service SvcExecutorOdb
 * 
 */
public class SvcExecutorOdbLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcExecutorOdb();
        String vDriver = pAttributes.getValue("orientDbDriver");
        if(vDriver != null){
          ((SvcExecutorOdb)fCurrentService).setDriverName(vDriver);
        }
        String vPoolSize = pAttributes.getValue("poolSize");
        ((SvcExecutorOdb)fCurrentService).initExecutor(vPoolSize != null ? Integer.parseInt(vPoolSize) :-1);
        fCurrentService.declareInUniverse(fUnivers, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
