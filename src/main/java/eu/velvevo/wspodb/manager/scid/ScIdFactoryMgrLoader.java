/*
 * Handles only the root element of its XML configuration: it creates a ScIdFactoryMgr for the
 * driver unless a manager named ScIdFactory already exists, and reports any other element as
 * unhandled.
 */
package eu.velvevo.wspodb.manager.scid;

import eu.velvevo.orient.init.ManagerLoader;

import org.xml.sax.Attributes;

public class ScIdFactoryMgrLoader extends ManagerLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      ScIdFactoryMgr vScIdMgr = (ScIdFactoryMgr)fDbDriver.getManager("ScIdFactory");
      if(vScIdMgr == null) {
        new ScIdFactoryMgr(fDbDriver);
      }
      return true;
    }
    return false;
  }
}
