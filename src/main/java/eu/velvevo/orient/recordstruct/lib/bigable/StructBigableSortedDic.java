package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.types.TypesBase;

/**
 * Bigable sorted map with String keys, kept inline as a TypesBase.SORTED_DICTIONARY value.
 */
public class StructBigableSortedDic extends StructBigableSortedMap {

  public StructBigableSortedDic(int pCoreStructId) {
    super(pCoreStructId);
  }

  @Override
  public IStruct<?> getInlineStruct() {
    return TypesBase.SORTED_DICTIONARY;
  }
}
