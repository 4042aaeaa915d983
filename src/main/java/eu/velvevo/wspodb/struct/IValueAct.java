/*
 * Declares the read and write contract for an act value: title, stage, sorting date, deadline,
 * execution date and completer. Stage and sorting date each have an original reading beside the
 * current one.
 */
package eu.velvevo.wspodb.struct;

import com.velvevo.src.act.IAct;

import eu.velvevo.orient.recordstruct.IValueOwner;

public interface IValueAct extends IValueOwner {
  public String getActTitle();
  public IAct.ActStage getActStage();
  /**
   * The original readings of stage and sorting date have no setters here; only title, current
   * stage, deadline, execution date and completer can be set.
   */
  public IAct.ActStage getActStageOriginal();
  public long getActSortingDt();
  public long getActSortingDtOriginal();
  public long getDeadline();
  public long getExecutionDt();
  public String getCompletedBy();

  public void setActTitle(String pActTitle);
  public void setActStage(IAct.ActStage pActStage);
  public void setDeadline(long pDate);
  public void setExecutionDt(long pDate);
  public void setCompletedBy(String pId);
}
