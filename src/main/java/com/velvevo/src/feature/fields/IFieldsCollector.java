package com.velvevo.src.feature.fields;

/**
 * Set of data keys asked of a source, filled by the source's fields providers.
 */
public interface IFieldsCollector {

  /** Starts (again) the walk of {@link #nextUnfilledDataKey()}. */
  public void startIterate();

  /** Next asked key that has no value yet, null at the end. */
  public String nextUnfilledDataKey();

  public void setData(String pDataKey, Object pValue);

  /** Value set for the key, null if none. */
  public Object getData(String pDataKey);
}
