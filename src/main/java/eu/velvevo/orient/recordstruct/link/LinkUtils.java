package eu.velvevo.orient.recordstruct.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.utils.BufferRecordsToUpdate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helpers on links and reverse links. The pojo of every reverse links value is the collection of
 * its links.
 */
public class LinkUtils {

  /** Default switch: the link value points to the new record and its linker is saved. */
  protected static final ISwitchLinkedManager DEFAULT_SWITCH = (pLink, pNewLinked, pRecordsToUpdate, pOptions) -> {
    IValueLink vValue = pLink.getLinkValueInLinker();
    vValue.setLinked(pNewLinked);
    pRecordsToUpdate.addRecord(vValue.getLinker(), BufferRecordsToUpdate.RecordOperation.save);
  };

  /** Both-side properties of a link, null if it has none. */
  public static IValue<?> getBothSideProperties(ILink pLink) {
    ILinkBothSidePropertiesAdapter<?> vAdapter = pLink.getAdapted(ILinkBothSidePropertiesAdapter.class);
    return vAdapter != null ? (IValue<?>) vAdapter.getBothSideProperties() : null;
  }

  /** Moves every link pointing to pFrom onto pTo, with the switch manager of each link struct. */
  @SuppressWarnings("unchecked")
  public static void switchIdInAllLinkers(IRecordStruct<?> pFrom, IRecordStruct<?> pTo) {
    BufferRecordsToUpdate<IRecordStruct<IValue<?>>> vBuffer = new BufferRecordsToUpdate<>(pFrom.getDb());
    for (IValueRevLinks<?> vRevLinks : new ArrayList<>(pFrom.getAllRevLinks())) {
      for (ILink vLink : new ArrayList<>((Collection<ILink>) vRevLinks.getPojo())) {
        IRecordStruct<IValue<?>> vLinker = vBuffer.getRecordOrLoad(vLink.getLinkerId());
        IValueLink vValue = vLinker == null ? null : findLinkValue(vLinker, vLink);
        if (vValue != null) {
          ISwitchLinkedManager vMgr = ((StructLink<?>) vValue.getStruct()).getSwitchLinkManager();
          (vMgr != null ? vMgr : DEFAULT_SWITCH).switchLinked(vValue, (IRecordStruct<IValue<?>>) pTo, vBuffer);
        }
      }
    }
    vBuffer.executeUpdates();
  }

  /** Link value of pLinker standing for pLink (a link of reverse links), null if none. */
  public static IValueLink findLinkValue(IRecordStruct<?> pLinker, ILink pLink) {
    IValue<?> vValue = pLinker.getValue();
    if (vValue == null)
      return null;
    ORID vLinked = pLink.getLinkedId();
    IValueLink[] vResult = new IValueLink[1];
    vValue.accept(pValue -> {
      if (pValue instanceof IValueLink.IValueLinkInternal) {
        IValueLink.IValueLinkInternal vLinkValue = (IValueLink.IValueLinkInternal) pValue;
        if (vLinked.equals(vLinkValue.getLinkedId()) && vLinkValue.getStruct() instanceof IStructLink && vLinkValue.isLinkValueBindedWith(pLink)) {
          vResult[0] = vLinkValue;
          return IValueVisitor.Result.stopVisiting;
        }
      }
      return IValueVisitor.Result.gotoNext;
    });
    return vResult[0];
  }

  /** Applies the OnLinkedDeletion of the link when its linked record is deleted. */
  public static void onLinkedDeleted(ILink pLink) {
    IRecordStruct<IValue<?>> vLinker = pLink.getLinker();
    IValueLink vValue = vLinker == null ? null : findLinkValue(vLinker, pLink);
    if (vValue == null)
      return;
    switch (((IStructLink<?>) vValue.getStruct()).onLinkedDeletion()) {
    case removeLinkValue:
      ((IValueLink.IValueLinkInternal) vValue).removeValue();
      vLinker.save();
      break;
    case invalidateLink:
      ((IValueLink.IValueLinkInternal) vValue).setLinkedId(null);
      vLinker.save();
      break;
    case deleteLinkerRecord:
      vLinker.getDb().delete(vLinker);
      break;
    }
  }
}
