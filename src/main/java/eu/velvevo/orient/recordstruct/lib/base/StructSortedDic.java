package eu.velvevo.orient.recordstruct.lib.base;

/**
 * Struct of a sorted dictionary: a ValueSortedMap with String keys.
 */
public class StructSortedDic extends StructSortedMap {

  public StructSortedDic(int pCoreStructId) {
    super(pCoreStructId, true);
  }
}
