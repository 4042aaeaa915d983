package com.velvevo.src.feature.drv;

/**
 * Derivation of sources: state of a derived content compared with its default content.
 */
public class SrcFeatureDrv {

  /** Fields: derivation state (DrvState), state computed again (DrvState), axis of the default content (String). */
  public static final String DATAKEY_DRV_STATE = "drvState";
  public static final String DATAKEY_DRV_STATE_FORCED = "drvStateForced";
  public static final String DATAKEY_DRV_AXISDEFAULTCONTENT = "drvAxisDefaultContent";

  /**
   * State of a derived content. A folder takes the state of its children with the highest
   * aggregation weight.
   */
  public enum DrvState {
    notOverriden(0), notOverridenDone(1), overridenDone(2), createdDone(3), erased(4), notOverridenDirty(5), overridenDirty(6), createdDirty(7), overridenNew(8), createdNew(9), notComputed(10), createdNotComputed(11);

    protected final int fAggregationWeight;

    DrvState(int pAggregationWeight) {
      fAggregationWeight = pAggregationWeight;
    }

    public int getAggregationWeight() {
      return fAggregationWeight;
    }
  }
}
