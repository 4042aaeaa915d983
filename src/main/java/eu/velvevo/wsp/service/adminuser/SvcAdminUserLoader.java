package eu.velvevo.wsp.service.adminuser;

import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader of the SvcAdminUser service: root attribute code.
 */
public class SvcAdminUserLoader extends SvcLoaderBase {

  @Override
  protected IService xNewService(Attributes pAttributes) {
    return new SvcAdminUser();
  }
}
