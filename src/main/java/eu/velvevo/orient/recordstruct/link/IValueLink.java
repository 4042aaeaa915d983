package eu.velvevo.orient.recordstruct.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * Link value, stored in the linker record.
 */
public interface IValueLink extends ILink, IValue<ILink> {

  /** What becomes of the link when its linked record is deleted. */
  public static enum OnLinkedDeletion {
    removeLinkValue, invalidateLink, deleteLinkerRecord
  }

  public <RET extends IValue<?>> RET getLinkProperties();

  /** @return false if the link carries no properties. */
  public boolean setLinkProperties(IValue<?> pProperties);

  public void setLinked(IRecordStruct<? extends IValue<?>> pLinked);

  /**
   * Settings of a link value: the setters answer false when the link does not support the change.
   */
  public interface IValueLinkInternal extends IValueLink {

    public boolean isBiDirectional();

    public boolean isLinkedIsSlave();

    public OnLinkedDeletion onLinkedDeletion();

    public boolean setBiDirectional(boolean pIsBiDir);

    public void setLinkedId(ORID pLinkedRid);

    /** The linked record is a slave (deleted with the link) until the next save. */
    public boolean setLinkedIsSlaveForNextSave(boolean pLinkedIsSlave);

    public boolean setOnLinkedDeletion(OnLinkedDeletion pOnLinkedDeletion);

    public boolean setLinkTypeName(String pName);

    public boolean setLinkKey(String pKey);

    /** Asks the owner to remove this value. */
    public boolean removeValue();

    /** @return true if pLink (as stored in reverse links) stands for this link value. */
    public boolean isLinkValueBindedWith(ILink pLink);
  }
}
