package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.List;

/**
 * Struct of ValueListRID, a list of record ids of fixed size.
 */
public class StructListRID extends StructAbstract<ValueListRID> implements IStructList<ORID> {

  public StructListRID(int pCoreStructId) {
    super(pCoreStructId, LENGTH_DYNAMIC, null);
  }

  @SuppressWarnings("unchecked")
  @Override
  public ValueListRID toValue(Object pPojo, IValueOwner pOwner) {
    if (pPojo == null)
      return new ValueListRID(12, pOwner);
    if (pPojo instanceof List) {
      ValueListRID vList = new ValueListRID(((List<?>) pPojo).size(), pOwner);
      vList.addAll((List<ORID>) pPojo);
      return vList;
    }
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueListRID readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    return new ValueListRID(pReader, pLen, pOwner);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET> RET newValue(int pCapacity, IValueOwner pOwner) {
    return (RET) new ValueListRID(pCapacity, pOwner);
  }
}
