/*
 * Exposes an act's stage, sorting date and link role for link matching.
 */
package eu.velvevo.wspodb.struct.lib.act;

import com.velvevo.src.act.IAct;

public interface ILinkActAdapter {
  public IAct.ActStage getActStage();

  public long getActSortingDt();

  public byte getActLinkRole();
}
