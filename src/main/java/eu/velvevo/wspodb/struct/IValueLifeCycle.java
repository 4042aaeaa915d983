package eu.velvevo.wspodb.struct;

/**
 * Lifecycle state of a content: state, who set it and when.
 */
public interface IValueLifeCycle {

  public String getLcState();

  public String getLcBy();

  public long getLcDate();

  public void updateLc(String pNewState, long pDate, String pBy, Object... pOptions);
}
