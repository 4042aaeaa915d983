package com.velvevo.src.feature.fields;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Source that fills data fields (see SrcFeatureFields and the DATAKEY_* constants of the features).
 */
public interface IFieldsProviderAspect {

  public static final ISrcAspectDef<IFieldsProviderAspect> TYPE = new SrcAspectDef<>(IFieldsProviderAspect.class, SrcAspectDef.READ_PROPERTIES, 1);

  public void fillFields(IFieldsCollector pFieldsToCollect) throws Exception;
}
