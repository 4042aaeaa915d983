package com.velvevo.m.bdp.module.rename;

/**
 * Plan of a copy or a move: which uris move where, and which pointing items were already rewritten.
 */
public interface IHRenamingPlan {

  /** @return true if pUri is moved (or copied) by the plan, as a source or a target. */
  public boolean isInPlan(String pUri);

  /** @return false if pUri was already done. */
  public boolean addUriDone(String pUri);

  /** @return the new value of a reference (uri or src id), null if the plan does not change it. */
  public String hGetNewRef(String pRef);
}
