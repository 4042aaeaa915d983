package eu.velvevo.wsp.service.comment;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loader of the comment service: the root element declares it under its "code" attribute.
 */
public class SvcCommentLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (!isRootElt()) return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    String vCode = pAttributes.getValue("code");
    try {
      fCurrentService = new SvcComment();
      fCurrentService.declareInUniverse(fUnivers, vCode);
    } catch (Exception e) {
      LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
    }
    return true;
  }
}
