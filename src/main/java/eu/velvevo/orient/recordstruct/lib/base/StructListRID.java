/*
 * Builds ValueListRID values for a dynamic-length struct. toValue uses IStructList.listValue: null
 * gives an empty list of capacity 12, a List is copied in with addAll, and other pojos throw
 * ConversionException.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of ValueListRID, a list of record ids of fixed size.
 */
public class StructListRID extends StructAbstract<ValueListRID> implements IStructList<ORID> {

  public StructListRID(int pCoreStructId) {
    super(pCoreStructId, LENGTH_DYNAMIC, null);
  }

  @Override
  public ValueListRID toValue(Object pPojo, IValueOwner pOwner) {
    return IStructList.listValue(this, pPojo, pOwner);
  }

  @Override
  public ValueListRID readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    // The value gets the reader and pLen; StructReader.getAsValue then moves past pLen in any
    // case.
    return new ValueListRID(pReader, pLen, pOwner);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET> RET newValue(int pCapacity, IValueOwner pOwner) {
    // Gives an empty list of the given capacity; listValue fills it afterwards.
    return (RET) new ValueListRID(pCapacity, pOwner);
  }
}
