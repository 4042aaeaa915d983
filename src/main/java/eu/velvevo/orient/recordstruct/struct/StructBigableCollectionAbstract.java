/*
 * Base for dynamic-length structs that carry four collection thresholds of their own, each taken
 * from the caller or from the public static defaults. The defaults are read when a struct is
 * constructed, so changing them affects only structs built afterwards.
 */
package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.orient.recordstruct.IValue;

public abstract class StructBigableCollectionAbstract<T extends IValue> extends StructAbstract<T> implements IBigableCollectionThreshold {

  /**
   * Each downward default lies below its matching upward one: 32 against 64, and 96 against 128.
   */
  public static int sDefaultThresholdInline2Record  = 64;
  public static int sDefaultThresholdRecord2Tree    = 128;
  public static int sDefaultThresholdRecord2Inline  = 32;
  public static int sDefaultThresholdTree2Record    = 96;
  
  protected int     fThresholdInline2Record;
  protected int     fThresholdRecord2Tree;
  protected int     fThresholdRecord2Inline;
  protected int     fThresholdTree2Record;
  

  /**
   * Core-id form with the default thresholds; the base constructor claims that slot in the core
   * index.
   */
  public StructBigableCollectionAbstract(int pCoreStructId, String pName) {
    this(pCoreStructId, pName, sDefaultThresholdInline2Record, sDefaultThresholdRecord2Tree, sDefaultThresholdRecord2Inline, sDefaultThresholdTree2Record);
  }
  
  public StructBigableCollectionAbstract(int pCoreStructId, String pName, int pThresholdInline2Record, int pThresholdRecord2Tree, int pThresholdRecord2Inline, int pThresholdTree2Record) {
    // The length is always the dynamic constant, whatever the thresholds.
    super(pCoreStructId, LENGTH_DYNAMIC, pName);
    fThresholdInline2Record = pThresholdInline2Record;
    fThresholdRecord2Tree = pThresholdRecord2Tree;
    fThresholdRecord2Inline = pThresholdRecord2Inline;
    fThresholdTree2Record = pThresholdTree2Record;
  }

  /**
   * Extended-id form with the default thresholds; the base constructor registers the struct with
   * the holder for the id's length, so a duplicate id raises OException here.
   */
  public StructBigableCollectionAbstract(ExtendedStructId pExtendedId, String pName) {
    this(pExtendedId, pName, sDefaultThresholdInline2Record, sDefaultThresholdRecord2Tree, sDefaultThresholdRecord2Inline, sDefaultThresholdTree2Record);
  }

  public StructBigableCollectionAbstract(ExtendedStructId pExtendedId, String pName, int pThresholdInline2Record, int pThresholdRecord2Tree, int pThresholdRecord2Inline, int pThresholdTree2Record) {
    super(pExtendedId, LENGTH_DYNAMIC, pName);
    fThresholdInline2Record = pThresholdInline2Record;
    fThresholdRecord2Tree = pThresholdRecord2Tree;
    fThresholdRecord2Inline = pThresholdRecord2Inline;
    fThresholdTree2Record = pThresholdTree2Record;
  }

  public int getThresholdInline2Record() {
    return fThresholdInline2Record;
  }

  public int getThresholdRecord2Tree() {
    return fThresholdRecord2Tree;
  }

  public int getThresholdRecord2Inline() {
    return fThresholdRecord2Inline;
  }

  public int getThresholdTree2Record() {
    return fThresholdTree2Record;
  }
}
