package eu.velvevo.orient.recordstruct.lib.link;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.LinkUtils;

import java.util.Objects;

/**
 * Reverse links unique by both-side properties: a new link replaces the one of the same linker and
 * key, and the one whose both-side properties have the same pojo.
 */
public class ValueRevLinksIBspU<BSP extends IValue<?>> extends ValueRevLinksMUBsp<BSP> {

  @Override
  protected boolean isSlotOf(RevLink pStored, ILink pLink) {
    IValue<?> vBsp = LinkUtils.getBothSideProperties(pLink);
    return super.isSlotOf(pStored, pLink) || pStored.fBsp != null && vBsp != null && Objects.equals(pStored.fBsp.getPojo(), vBsp.getPojo());
  }
}
