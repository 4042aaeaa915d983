package eu.velvevo.orient.recordstruct.lib.link;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.ILink;

/**
 * Reverse links holding one link at most: a new link replaces the stored one.
 */
public class ValueRevLinksUUBsp<BSP extends IValue<?>> extends ValueRevLinksMUBsp<BSP> {

  @Override
  protected boolean isSlotOf(RevLink pStored, ILink pLink) {
    return true;
  }
}
