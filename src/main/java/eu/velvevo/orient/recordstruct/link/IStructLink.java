package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * Struct of a link value. A bidirectional link is registered in the reverse links of its target.
 */
public interface IStructLink<V extends IValue> extends IStruct<V> {

  public boolean isBidirectional();

  public boolean isLinkedIsSlave();

  public IValueLink.OnLinkedDeletion onLinkedDeletion();

  /** Struct of the reverse links in the linked record, null if not bidirectional. */
  public IStruct<? extends IValueRevLinks<?>> getRevLinksStruct();
}
