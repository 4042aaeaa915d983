package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * Struct of a value class built with its public no-arg constructor, attached to its owner and
 * initialised through IValueInitable.
 */
public class Struct<V extends IValue> extends StructAbstract<V> {

  protected Class<?> fValueClass;

  public Struct(ExtendedStructId pExtendedId, Class<?> pValueClass) {
    this(pExtendedId, pValueClass, null);
  }

  public Struct(ExtendedStructId pExtendedId, Class<?> pValueClass, String pName) {
    super(pExtendedId, LENGTH_DYNAMIC, pName);
    fValueClass = pValueClass;
    if (pName == null)
      fName = pValueClass.getSimpleName();
  }

  @Override
  public V toValue(Object pPojo, IValueOwner pOwner) {
    return newValue(this, fValueClass, pOwner, pPojo, null, 0);
  }

  @Override
  public V readValue(StructReader pReader, int pLength, IValueOwner pOwner) {
    return newValue(this, fValueClass, pOwner, null, pReader, pLength);
  }

  /**
   * A new pValueClass (public no-arg constructor) attached to pOwner and initialised for pStruct
   * from pReader (as read from the database), or from pPojo if pReader is null.
   */
  @SuppressWarnings("unchecked")
  public static <V extends IValue> V newValue(IStruct<?> pStruct, Class<?> pValueClass, IValueOwner pOwner, Object pPojo, StructReader pReader, int pLength) {
    try {
      V vValue = (V) pValueClass.getConstructor().newInstance();
      vValue.attach(pOwner);
      if (pReader != null) ((IValueInitable) vValue).initFromStream(pStruct, pReader, pLength, true);
      else ((IValueInitable) vValue).initFromPojo(pStruct, pPojo);
      return vValue;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
}
