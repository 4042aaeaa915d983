package com.velvevo.src.feature.fields;

import com.velvevo.src.ISrcContent;

/**
 * Data fields of the sources. Keys are compared by identity by the providers: use the constants.
 */
public class SrcFeatureFields {

  /** Account of the last user who modified the content (String). */
  public static final String DATAKEY_MODIFICATIONUSER = "modificationUser";

  /** Fills the collector through the source's IFieldsProviderAspect, if any. */
  public static void fillFields(ISrcContent pSrc, IFieldsCollector pFieldsToCollect) throws Exception {
    IFieldsProviderAspect vProvider = pSrc.getAspect(IFieldsProviderAspect.TYPE);
    if (vProvider != null)
      vProvider.fillFields(pFieldsToCollect);
  }
}
