package com.velvevo.src.feature.fields;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Source whose data fields can be updated, in a session opened by startUpdateFields and closed by
 * endUpdateFields or cancelUpdateFields.
 */
public interface IFieldsUpdaterAspect {

  public static final ISrcAspectDef<IFieldsUpdaterAspect> TYPE = new SrcAspectDef<>(IFieldsUpdaterAspect.class, SrcAspectDef.WRITE_CONTENT, 4);

  public void startUpdateFields() throws Exception;

  public void updateField(String pDataKey, Object pValue) throws Exception;

  public void endUpdateFields() throws Exception;

  public boolean cancelUpdateFields();
}
