package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.recordstruct.struct.ConversionException;

import java.util.Collection;
import java.util.List;

/**
 * Struct able to build an empty list value (an IValueList) with a given capacity.
 */
public interface IStructList<E> {

  public <RET> RET newValue(int pCapacity, IValueOwner pOwner);

  /** toValue of the list struct pStruct: an empty list for null, a list of the items of a List. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static <RET> RET listValue(IStruct<?> pStruct, Object pPojo, IValueOwner pOwner) {
    if (pPojo != null && !(pPojo instanceof List))
      throw new ConversionException(pStruct, pPojo);
    Collection vList = ((IStructList<?>) pStruct).newValue(pPojo == null ? 12 : ((List<?>) pPojo).size(), pOwner);
    if (pPojo != null)
      vList.addAll((List) pPojo);
    return (RET) vList;
  }
}
