package eu.velvevo.wspodb.wsp;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;

/**
 * Rules of the history of the live contents: whether a change keeps the previous content as a history entry.
 */
public interface IHistoController {

  /** Called before the content of pSrc is replaced; may trim its history chain. */
  public boolean isHistoEntryWanted(StatelessSrcNode pSrc);

  /** @return a new unsaved record (cluster "histo") holding the current content of pLiveSrc. */
  public IRecordStruct<IValueSrcContent<?>> newHistoEntry(StatelessSrcNode pLiveSrc, OdbWspDefinition pWspDef);
}
