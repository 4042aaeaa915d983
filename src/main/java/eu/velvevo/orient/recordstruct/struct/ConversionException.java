package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.orient.recordstruct.IStruct;

/**
 * Thrown when a struct cannot convert a pojo into one of its values.
 */
public class ConversionException extends RuntimeException {

  public ConversionException(IStruct<?> pStruct, Object pPojo) {
    super("Struct '" + pStruct + "' can not convert " + (pPojo == null ? "null" : pPojo.getClass().getName() + " '" + pPojo + "'"));
  }
}
