package eu.velvevo.wspodb.service.adminodb;

import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader of the SvcAdminOdb service: root attributes code and orientDbDriver.
 */
public class SvcAdminOdbLoader extends SvcLoaderBase {

  @Override
  protected IService xNewService(Attributes pAttributes) {
    SvcAdminOdb vSvc = new SvcAdminOdb();
    vSvc.setDriverName(pAttributes.getValue("orientDbDriver"));
    return vSvc;
  }
}
