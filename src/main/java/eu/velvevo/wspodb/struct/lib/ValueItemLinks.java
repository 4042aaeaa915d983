/*
 * Holds an ordered list of link values that point at other records, and serializes them. Lookups
 * scan the list in order, either by linked record id or by the pojo of each link's properties. The
 * shared switch manager uses the id lookup to retarget a link to a new record, or to drop the link
 * when the list already points there. It then queues the owning record for saving. On write, the
 * list emits a version byte, a dynamic-length count and each link. On read, it skips that byte and
 * reads the links back with itself pushed as owner.
 */
package eu.velvevo.wspodb.struct.lib;

import com.orientechnologies.orient.core.db.record.OIdentifiable;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ISwitchLinkedManager;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.utils.BufferRecordsToUpdate;
import eu.velvevo.wspodb.config.WspOdbTypes;

import java.util.ArrayList;
import java.util.List;

public class ValueItemLinks extends ValueList<IValueLink> {

  /**
   * Struct OrientDB incluse avec le bitMask : les 2 bit de poids fort :
   *
   * <li><b>14</b> : 1 si lazy non unmarshall</li>
   * <li><b>15</b> : 1 si value modifiée (pour toutes values lazy)</li>
   *
   *
   * <br> Les bytes Ordinal + Version devraient se loger sur 1 seul byte
   */
  protected final static byte VERS_SER_ITEMLINKS = (byte) 0x80;

  /* ******************************************************************************************************
   * Gestion globale des links : méthode centralisée pour changer le linked possible rapidement
   * ******************************************************************************************************/
  public final static ISwitchLinkedManager SWITCH_LINKED_MGR = new ISwitchLinkedManager() {
    @Override
    public void switchLinked(ILink pLink, IRecordStruct<IValue<?>> pNewLinked, BufferRecordsToUpdate<IRecordStruct<IValue<?>>> pRecordsToUpdate, Object... pOptions) {
      // Both casts assume the link's value is a ValueLinkTiny whose owner is a ValueItemLinks; any
      // other owner throws ClassCastException.
      ValueLinkTiny vValueLink = (ValueLinkTiny) pLink.getLinkValueInLinker();
      ValueItemLinks vItemLinks = (ValueItemLinks) vValueLink.getOwner();
      // If the list already holds a link to pNewLinked, the old link is removed instead of
      // retargeted, so the list never ends up with two links to the same record.
      IValueLink vLinkForNewLinked = vItemLinks.getLinkForRid(pNewLinked);
      if (vLinkForNewLinked == null) {
        vValueLink.setLinked(pNewLinked);
      } else {
        vValueLink.removeValue();
      }
      // The main record is queued for save in both branches, since either one changes the list.
      pRecordsToUpdate.addRecord(vValueLink.getMainRecord(), BufferRecordsToUpdate.RecordOperation.save);
    }
  };

  public ValueItemLinks(IValueOwner pOwner) {
    super(pOwner);
  }

  public ValueItemLinks(List<IValueLink> pValue, IValueOwner pOwner) {
    super(pValue, pOwner);
  }

  /**
   * For Lazy mode
   */
  protected ValueItemLinks(StructReader pBuffer, int pLen, IValueOwner pOwner) {
    // The lazy constructor hands the reader's current position and length to the base list, so the
    // links are not read here.
    super(pBuffer, pBuffer.getPosition(), pLen, pOwner);
  }

  @Override
  public IStruct getStruct() {
    return WspOdbTypes.ITEM_LINKS;
  }

  @Override
  public boolean add(IValueLink pE) {
    // A negative cluster position only logs a warning; the link is still added.
    if (pE.getLinkedId().getClusterPosition() < 0) {
      LogMgr.publishException("Add invalid id :" + pE.getLinkedId() + " from " + getMainRecord().getIdentity(), ILogMsg.LogType.Warning);
    }
    return super.add(pE);
  }

  /**
   * Scans from pOffset and returns the first index whose link-properties pojo equals pLocalRef, or
   * -1. Passing the previous hit plus one finds the next match, and an offset at or past size()
   * returns -1 at once.
   */
  public int indexOfLocalRef(String pLocalRef, int pOffset) {
    int s = size();
    for (int i = pOffset; i < s; i++) {
      if (get(i).getLinkProperties().getPojo().equals(pLocalRef)) {
        return i;
      }
    }
    return -1;
  }

  /* ******************************************************************************************************
   * Methods
   * ******************************************************************************************************/

  public IValueLink getLinkForRid(OIdentifiable pItem) {
    // Returns the first link whose linked id equals pItem, or null when none matches or the list
    // is empty.
    int s = size();
    for (int i = 0; i < s; i++) {
      IValueLink vLink = this.get(i);
      if (vLink.getLinkedId().equals(pItem)) {
        return vLink;
      }
    }
    return null;
  }

  /* ******************************************************************************************************
   * Conversion
   * ******************************************************************************************************/

  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    //On ne lit pas le bitMask
    pReader.skipByte();
    // The count is the one written by addAsIntDynLength in writeToStream, so it says how many
    // getAsValue calls follow.
    int size = pReader.getAsIntDynLength();
    // The spare 16 slots of capacity let later add calls grow the list without resizing right
    // away.
    fPojo = new ArrayList<>(size + 16);
    // Pushing this list as owner lets each link read from the stream attach to it; popOwner
    // restores the previous owner afterwards.
    pReader.pushOwner(this);
    for (int i = 0; i < size; i++) {
      fPojo.add((IValueLink) pReader.getAsValue());
    }
    pReader.popOwner();
    // Une propriété native OrientDB ne peux pas être modifiée => pas de fDirty
    startRecording();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    pWriter.addAsByte(VERS_SER_ITEMLINKS);
    // The count must come before the entries, because readFromStream sizes its loop from it.
    pWriter.addAsIntDynLength(getUnderlying().size());
    for (IValueLink vEntry : getUnderlying()) {
      vEntry.writeValue(pWriter);
    }
    pWriter.endValue(getStruct());
  }

}
