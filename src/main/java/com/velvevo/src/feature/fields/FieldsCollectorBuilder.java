/*
 * Creates a collector whose values and filled marks live in arrays parallel to the keys; a cursor
 * walks the keys still unfilled, and setData marks a key so later walks skip it.
 */
package com.velvevo.src.feature.fields;

/**
 * Builds fields collectors.
 */
public class FieldsCollectorBuilder {

  /** Collector asking the given keys. */
  public static IFieldsCollector newFieldsCollector(String... pDataKeys) {
    return new FieldsCollector(pDataKeys);
  }

  /**
   * Collector over a fixed array of keys.
   */
  protected static class FieldsCollector implements IFieldsCollector {
    protected final String[] fKeys;
    protected final Object[] fValues;
    protected final boolean[] fFilled;
    protected int fNext = 0;

    protected FieldsCollector(String[] pDataKeys) {
      fKeys = pDataKeys;
      fValues = new Object[pDataKeys.length];
      fFilled = new boolean[pDataKeys.length];
    }

    public void startIterate() {
      fNext = 0;
    }

    /**
     * Skips filled keys: with keys a, b, c and b filled, calls give a, then c, then null until
     * startIterate resets the cursor.
     */
    public String nextUnfilledDataKey() {
      while (fNext < fKeys.length) {
        int i = fNext++;
        if (!fFilled[i])
          return fKeys[i];
      }
      return null;
    }

    /**
     * A key absent from the array is ignored; a key present twice only fills its first slot, and a
     * null value still counts as filled.
     */
    public void setData(String pDataKey, Object pValue) {
      int i = indexOf(pDataKey);
      if (i >= 0) {
        fValues[i] = pValue;
        fFilled[i] = true;
      }
    }

    public Object getData(String pDataKey) {
      int i = indexOf(pDataKey);
      return i >= 0 ? fValues[i] : null;
    }

    protected int indexOf(String pDataKey) {
      for (int i = 0; i < fKeys.length; i++) {
        // Compares by equals, so a null entry in the key array throws NullPointerException, while
        // a null pDataKey just gives -1.
        if (fKeys[i].equals(pDataKey))
          return i;
      }
      return -1;
    }
  }
}
