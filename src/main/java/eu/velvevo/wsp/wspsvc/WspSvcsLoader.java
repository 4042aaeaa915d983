package eu.velvevo.wsp.wspsvc;

import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wsp.repos.RepositoryOdb;

import org.xml.sax.Attributes;

/**
 * Loader of the workspace services of a repository (attribute repository). Each child names the loader of a service
 * (attributes loader, code, type), declared under its code; each workspace the repository opens gets a clone of it.
 */
public class WspSvcsLoader extends SvcLoaderBase {

  protected RepositoryOdb fRepository;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fRepository = (RepositoryOdb) ((IRepositoryHandler) fUnivers.getService(pAttributes.getValue("repository"))).getRepository();
      return true;
    }
    WspSvcLoaderBase vLoader = (WspSvcLoaderBase) Class.forName(pAttributes.getValue("loader")).getDeclaredConstructor().newInstance();
    vLoader.startElement(pUri, pLocalName, pQName, pAttributes);
    WspSvcBase vSvc = vLoader.fSvc;
    vSvc.fInitType = pAttributes.getValue("type");
    vSvc.fRepository = fRepository;
    vSvc.declareInUniverse(fUnivers, pAttributes.getValue("code"));
    fRepository.getWspSvcs().add(vSvc);
    setSubHandler(vLoader);
    return false;
  }
}
