package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.commons.util.lang.TunneledException;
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
    V vValue = newInstance(pOwner);
    ((IValueInitable) vValue).initFromPojo(this, pPojo);
    return vValue;
  }

  @Override
  public V readValue(StructReader pReader, int pLength, IValueOwner pOwner) {
    V vValue = newInstance(pOwner);
    ((IValueInitable) vValue).initFromStream(this, pReader, pLength, true);
    return vValue;
  }

  @SuppressWarnings("unchecked")
  protected V newInstance(IValueOwner pOwner) {
    try {
      V vValue = (V) fValueClass.getConstructor().newInstance();
      vValue.attach(pOwner);
      return vValue;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
}
