package eu.velvevo.orient.recordstruct.struct;

import java.util.Comparator;

/**
 * Struct that gives the comparator used to sort its values (e.g. a sorted set).
 */
public interface IComparatorHandler {

  public Comparator<?> getComparator();
}
