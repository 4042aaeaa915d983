package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.types.TypesBase;

/**
 * Bigable map with String keys, kept inline as a TypesBase.DICTIONARY value (ValueDictionary).
 */
public class StructBigableDictionary extends StructBigableMap {

  public StructBigableDictionary(int pCoreStructId) {
    super(pCoreStructId);
  }

  @Override
  public IStruct<?> getInlineStruct() {
    return TypesBase.DICTIONARY;
  }
}
