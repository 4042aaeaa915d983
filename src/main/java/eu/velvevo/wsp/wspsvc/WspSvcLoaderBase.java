package eu.velvevo.wsp.wspsvc;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

/**
 * Base of the loaders of a workspace service fragment: the subclass builds fSvc from the root element.
 */
public abstract class WspSvcLoaderBase extends FragmentSaxHandlerBase {

  protected WspSvcBase fSvc;
}
