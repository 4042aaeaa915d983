/*
 * Builds ValueList values for a dynamic-length struct: empty for null, from a List pojo, or from
 * stored bytes given by start position and length. newValue makes an empty list of a chosen
 * capacity.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.List;

/**
 * Struct of ValueList, a list of values of any struct; bound to java.util.List pojos.
 */
public class StructList extends StructAbstract<ValueList<?>> implements IStructList<IValue<?>> {

  public StructList(int pCoreStructId) {
    super(pCoreStructId, LENGTH_DYNAMIC, null);
    addBindingSuperClass(List.class);
  }

  /**
   * Unlike the other list structs, toValue does not go through IStructList.listValue; it hands the
   * List pojo to the ValueList constructor.
   */
  @Override
  public ValueList<?> toValue(Object pPojo, IValueOwner pOwner) {
    if (pPojo == null)
      return new ValueList<>(pOwner);
    if (pPojo instanceof List)
      return new ValueList<>((List<?>) pPojo, pOwner);
    // Any pojo that is neither null nor a List is rejected.
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueList<?> readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    // The reader position is the first content byte, since the id and length header were read
    // before this call.
    return new ValueList<>(pReader, pReader.getPosition(), pLen, pOwner);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET> RET newValue(int pCapacity, IValueOwner pOwner) {
    // pCapacity only sizes the new empty list; no entries are added.
    return (RET) new ValueList<>(pCapacity, pOwner);
  }
}
