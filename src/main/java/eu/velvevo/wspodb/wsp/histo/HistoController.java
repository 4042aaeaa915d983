/*
 * Decides whether a source about to change should get a history entry, and builds that entry.
 * isHistoEntryWanted first trims the source's history chain when its count exceeds fMaxEntries.
 * The chain is reached through the HISTO_ROOT extension of the writable value. It then applies the
 * user-change and elapsed-time rules. newHistoEntry copies the live content, last user and
 * modification time into a new "histo" record. HistoControllerLoader sets the four limit fields
 * from XML attributes.
 */
package eu.velvevo.wspodb.wsp.histo;

import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoRoot;
import eu.velvevo.wspodb.wsp.IHistoController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

public class HistoController implements IHistoController {

  /**
   * When true, a change by an account other than the last user yields true before fMinEllapseTime
   * is looked at.
   */
  protected boolean fOnUserChange = true;
  /**
   * Compared in milliseconds with the gap between System.currentTimeMillis() and the source's last
   * modification.
   */
  protected int fMinEllapseTime = 0; // ==0 no limit in time diff between two histo entry
  protected int fMaxEntries = 40; // ==0 do not create histo entry, < 0 no limit
  protected int fMinEntries = 30; // ==0 remove all histo entries when fMaxEntries is exceeded

  @Override
  public boolean isHistoEntryWanted(StatelessSrcNode pSrc) {
    IValueSrcContent<?> vWritableSrc = pSrc.getWritableValue(true);
    ValueHistoRoot vHistoRoot = vWritableSrc.getExtension(WspOdbTypes.HISTO_ROOT);
    // Trimming is a side effect done before any decision. It is skipped entirely when fMaxEntries
    // is negative, and happens only when the count is strictly above the limit.
    if (fMaxEntries >= 0 && vHistoRoot != null && vHistoRoot.getCountEntries() > fMaxEntries) {
      if (fMaxEntries == 0 || fMinEntries == 0) { // delete all
        // Unlinking the root's first older entry drops the whole chain at once.
        vHistoRoot.getOrCreateOlderEntry().setLinkedId(null);
        vHistoRoot.setCountEntries(0);
      }
      else { // cut some entry
        IRecordStruct<IValueSrcContent<?>> vHisto = vHistoRoot.getOrCreateOlderEntry().getLinked();

        // Walks along LINK_OLDER_HISTO links from the first entry. With fMinEntries 30 it stops on
        // the 30th entry with i = 30, cuts that entry's older link and sets the count to 30.
        int i = 1;
        for (; i < fMinEntries && vHisto != null; i++) {
          vHisto = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vHisto.getValue().getExtension(WspOdbTypes.LINK_OLDER_HISTO).getLinked();
        }
        if (vHisto != null) {
          vHisto.getValue().getExtension(WspOdbTypes.LINK_OLDER_HISTO).setLinkedId(null);
          vHisto.save();
        }
        vHistoRoot.setCountEntries(i);
      }
    }
    // With fMaxEntries 0, any existing entries were already cleared above, and no new one is
    // allowed.
    if (fMaxEntries == 0) { // not save any histo
      return false;
    }

    // When the last user is another account, true is returned before the elapsed-time limit is
    // checked.
    if (fOnUserChange && !ThreadUser.getUser().getAccount().equals(vWritableSrc.getLastUser())) {
      return true;
    }

    // Example: fMinEllapseTime 60000 and a last change 20000 ms ago gives false.
    if (fMinEllapseTime > 0 && System.currentTimeMillis() - vWritableSrc.getLastModif() < fMinEllapseTime) {
      return false; // not enough time elapsed since the last modification
    }
    return true;
  }

  @Override
  public IRecordStruct<IValueSrcContent<?>> newHistoEntry(StatelessSrcNode pLiveSrc, OdbWspDefinition pWspDef) {
    IValueSrcContent<?> vValueLiveSrc = pLiveSrc.getWritableValue(true);
    // The record is created here but not saved or linked into the history chain.
    IRecordStruct<IValueSrcContent<?>> vHistoRecord = (IRecordStruct) vValueLiveSrc.getDb().newRecord("histo");
    IValueSrcContent vValueHistoSrc = new ValueSrcContent("", vHistoRecord);
    vValueHistoSrc.setContentStatus(1);
    // Only the content is copied from the live value; last user and modification time are copied
    // separately below, so the entry keeps the live source's authorship rather than the current
    // user.
    vValueHistoSrc.getOrCreateContent().writeFrom(vValueLiveSrc.getContent(), false);
    vValueHistoSrc.setLastUser(vValueLiveSrc.getLastUser());
    vValueHistoSrc.setLastModif(vValueLiveSrc.getLastModif());
    vHistoRecord.setValue(vValueHistoSrc);
    return vHistoRecord;
  }

}
