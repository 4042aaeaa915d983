package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader of the SvcAdminPack service: root attribute code.
 */
public class SvcAdminPackLoader extends SvcLoaderBase {

  @Override
  protected IService xNewService(Attributes pAttributes) {
    return new SvcAdminPack();
  }
}
