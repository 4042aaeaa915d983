/*
 * Exposes four integer thresholds, one for each move between the inline, record and tree forms.
 */
package eu.velvevo.orient.recordstruct.struct;

public interface IBigableCollectionThreshold {

  public int getThresholdInline2Record();

  public int getThresholdRecord2Tree();

  public int getThresholdRecord2Inline();

  public int getThresholdTree2Record();

}
