/*
 * Extends the subtree plan with a rename of the src id and an optional nested plan that is asked
 * when this one has no answer.
 */
package com.velvevo.m.bdp.module.rename;

/**
 * Renaming plan of an item (its uri and its src id), with the plan of its associated space if any.
 */
public class HRenamingPlanItem extends HRenamingPlanSpace {

  protected String fIdFrom;

  protected String fIdTo;

  protected IHRenamingPlan fSpacePlan;

  public HRenamingPlanItem(String pUriFrom, String pIdFrom, String pUriTo, String pIdTo) {
    this(pUriFrom, pIdFrom, pUriTo, pIdTo, null);
  }

  public HRenamingPlanItem(String pUriFrom, String pIdFrom, String pUriTo, String pIdTo, IHRenamingPlan pSpacePlan) {
    super(pUriFrom, pUriTo);
    fIdFrom = pIdFrom;
    fIdTo = pIdTo;
    fSpacePlan = pSpacePlan;
  }

  @Override
  public boolean isInPlan(String pUri) {
    return super.isInPlan(pUri) || (fSpacePlan != null && fSpacePlan.isInPlan(pUri));
  }

  @Override
  public String hGetNewRef(String pRef) {
    // A matching id maps to fIdTo, or to null when both ids are equal, and the uri rules are then
    // skipped. For example, ids "k1" to "k2" turn "k1" into "k2".
    if (fIdFrom != null && fIdTo != null && pRef.equals(fIdFrom))
      return fIdTo.equals(fIdFrom) ? null : fIdTo;
    String vRef = super.hGetNewRef(pRef);
    // The space plan is asked only when this plan's own uri mapping gives null.
    return vRef != null || fSpacePlan == null ? vRef : fSpacePlan.hGetNewRef(pRef);
  }
}
