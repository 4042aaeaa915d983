package eu.velvevo.wsp.service;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Base of the loaders of the SvcWspBase services.
 */
public abstract class SvcWspBaseLoader extends SvcLoaderBase {

  /** The setting given by the attribute value of an element. */
  protected IServiceData xNewDonnee(Attributes pAttributes) {
    String vValue = pAttributes.getValue("value");
    return (pDialog, pNode, pContext) -> vValue;
  }
}
