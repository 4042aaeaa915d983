package eu.velvevo.core.service;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

/**
 * Base of the loaders of a service declaration: the root element declares xNewService under its attribute code.
 */
public abstract class SvcLoaderBase extends UniverseSubLoaderBase {

  protected IService fCurrentService;

  protected IWUnivers fUnivers;

  @Override
  public void initLoader(IWUnivers pUniverse, ISrcNode pDocSource) {
    super.initLoader(pUniverse, pDocSource);
    fUnivers = pUniverse;
  }

  /** The service of the root element pAttributes. */
  protected IService xNewService(Attributes pAttributes) throws Exception {
    return null;
  }

  /** A failure to declare the service is published and the reading goes on. */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (!isRootElt()) return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    String vCode = pAttributes.getValue("code");
    try {
      fCurrentService = xNewService(pAttributes);
      fCurrentService.declareInUniverse(fUnivers, vCode);
    } catch (Exception e) {
      LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
    }
    return true;
  }
}
