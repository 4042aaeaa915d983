package eu.velvevo.orient.recordstruct;

/**
 * Struct able to build an empty list value (an IValueList) with a given capacity.
 */
public interface IStructList<E> {

  public <RET> RET newValue(int pCapacity, IValueOwner pOwner);
}
