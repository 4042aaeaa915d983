/*
 * Builds a HistoController from the attributes of the root element of an XML fragment, keeping the
 * defaults for any attribute that is absent. getLoadedObject returns it, or null if no root
 * element was seen.
 */
package eu.velvevo.wspodb.wsp.histo;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.wspodb.wsp.IHistoController;

import org.xml.sax.Attributes;

public class HistoControllerLoader extends FragmentSaxHandlerBase implements IObjectLoader<IHistoController> {

  protected HistoController fHistoController = null;

  @Override
  public IHistoController getLoadedObject() {
    return fHistoController;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      fHistoController = new HistoController();

      String vVal = pAttributes.getValue("onUserChange");
      if (vVal != null) {
        // Boolean.parseBoolean gives false for any value other than "true", case ignored.
        fHistoController.fOnUserChange = Boolean.parseBoolean(vVal);
      }
      vVal = pAttributes.getValue("minEllapseTime");
      if (vVal != null) {
        // Integer.parseInt throws NumberFormatException on a non-integer value, and it propagates
        // out of xStartElement.
        fHistoController.fMinEllapseTime = Integer.parseInt(vVal);
      }
      vVal = pAttributes.getValue("maxEntries");
      if (vVal != null) {
        fHistoController.fMaxEntries = Integer.parseInt(vVal);
      }
      vVal = pAttributes.getValue("minEntries");
      if (vVal != null) {
        fHistoController.fMinEntries = Integer.parseInt(vVal);
      }
      return vResult;
    }
    else {
      // Nested elements are not read and get false.
      return false;
    }
  }
}
