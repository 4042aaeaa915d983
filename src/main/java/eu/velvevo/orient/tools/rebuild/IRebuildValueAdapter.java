package eu.velvevo.orient.tools.rebuild;

import eu.velvevo.orient.recordstruct.IValue;

/**
 * Offered by a value (through getAdapted) or by its struct to rebuild what derives from the value (reverse links, index entries).
 */
public interface IRebuildValueAdapter {

  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue);
}
