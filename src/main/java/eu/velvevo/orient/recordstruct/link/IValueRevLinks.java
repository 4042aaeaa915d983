package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IValue;

/**
 * Reverse links of a record: the links pointing to it, kept after the record value.
 */
public interface IValueRevLinks<L> extends IValue<L> {

  public boolean hasAtLeastOneRevLink();

  public ILink getFirstLink();

  public void addRevLink(ILink pLink);

  public void removeRevLink(ILink pLink);
}
