package eu.velvevo.orient.init;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.engine.DbDriver;

import org.xml.sax.Attributes;

/**
 * Loads a database driver: root attributes name and url (with ${property} references), declared in
 * DbDriverProvider; each child element with a loader attribute goes to that ManagerLoader.
 */
public class DbDriverLoader extends FragmentSaxHandlerBase implements IObjectLoader<IDbDriver> {

  protected DbDriver fDbDriver;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fDbDriver = createDbDriver(pAttributes.getValue("name"), SystemPropsParser.replaceProps(pAttributes.getValue("url")));
      DbDriverProvider.registerDbDriver(fDbDriver);
      return true;
    }
    String vLoader = pAttributes.getValue("loader");
    if (vLoader != null) {
      ManagerLoader vMgrLoader = (ManagerLoader) Class.forName(vLoader).getDeclaredConstructor().newInstance();
      vMgrLoader.fDbDriver = fDbDriver;
      vMgrLoader.startElement(pUri, pLocalName, pQName, pAttributes);
      setSubHandler(vMgrLoader);
    }
    return false;
  }

  /** Factory of the driver. */
  protected DbDriver createDbDriver(String pName, String pDbUrl) {
    return new DbDriver(pName, pDbUrl);
  }

  @Override
  public IDbDriver getLoadedObject() {
    return fDbDriver;
  }
}
