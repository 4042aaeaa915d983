/*
 * Generic bigable struct whose values are instances of the class given at construction. toValue
 * and readValue both delegate to Struct.newValue: the first with a pojo and no reader, the second
 * with a reader and length. The two threshold setters write fields inherited from
 * StructBigableCollectionAbstract and return this, so a struct can be built and configured in one
 * chained expression.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;
import eu.velvevo.orient.recordstruct.struct.StructBigableCollectionAbstract;

/**
 * Bigable struct of a given value class, built with its public no-arg constructor and
 * initialised through IValueInitable, with its own thresholds.
 */
public class StructBigableCollection<V extends IValue> extends StructBigableCollectionAbstract<V> {

  /**
   * Set through an unchecked cast; nothing checks that the class implements IValue.
   */
  protected Class<V> fValueClass;

  @SuppressWarnings("unchecked")
  public StructBigableCollection(ExtendedStructId pExtendedId, Class<?> pValueClass, String pName) {
    super(pExtendedId, pName);
    fValueClass = (Class<V>) pValueClass;
  }

  @SuppressWarnings("unchecked")
  public <RET extends StructBigableCollection<?>> RET setThresholdIncreasing(int pInline2Record, int pRecord2Tree) {
    // Sets the two increasing-direction thresholds used by StructBigableCollectionAbstract. The
    // return is this cast to RET, so RET must match the real class.
    fThresholdInline2Record = pInline2Record;
    fThresholdRecord2Tree = pRecord2Tree;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  public <RET extends StructBigableCollection<?>> RET setThresholdDecreasing(int pTree2Record, int pRecord2Inline) {
    // Counterpart for the decreasing direction; both fields are set together.
    fThresholdTree2Record = pTree2Record;
    fThresholdRecord2Inline = pRecord2Inline;
    return (RET) this;
  }

  @Override
  public V toValue(Object pPojo, IValueOwner pOwner) {
    // The pojo may be null; no reader is given, so the length is 0.
    return Struct.newValue(this, fValueClass, pOwner, pPojo, null, 0);
  }

  @Override
  public V readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    // The pojo is null because the content comes from the reader.
    return Struct.newValue(this, fValueClass, pOwner, null, pReader, pLen);
  }
}
