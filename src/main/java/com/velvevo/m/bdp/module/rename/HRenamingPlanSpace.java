/*
 * Maps uris under one subtree to the same relative place under another, and records processed uris
 * so that each is handled once.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import java.util.HashSet;
import java.util.Set;

/**
 * Renaming plan of a tree: the uris under fUriFrom go under fUriTo.
 */
public class HRenamingPlanSpace implements IHRenamingPlan {

  protected String fUriFrom;

  protected String fUriTo;

  /**
   * Holds the uris already handled; addUriDone returns false when the same uri is added a second
   * time.
   */
  protected Set<String> fUrisDone = new HashSet<String>();

  public HRenamingPlanSpace(ISrcNode pFrom, ISrcNode pTo) {
    this(pFrom.getSrcUri(), pTo.getSrcUri());
  }

  protected HRenamingPlanSpace(String pUriFrom, String pUriTo) {
    fUriFrom = pUriFrom;
    fUriTo = pUriTo;
  }

  @Override
  public boolean isInPlan(String pUri) {
    return SrcFeatureUris.isAncestorOrSameUri(fUriFrom, pUri) || SrcFeatureUris.isAncestorOrSameUri(fUriTo, pUri);
  }

  @Override
  public boolean addUriDone(String pUri) {
    return fUrisDone.add(pUri);
  }

  @Override
  public String hGetNewRef(String pRef) {
    // The source prefix is swapped for the target one. With fUriFrom "/a" and fUriTo "/b",
    // "/a/x.xml" becomes "/b/x.xml" when isAncestorOrSameUri accepts it.
    return SrcFeatureUris.isAncestorOrSameUri(fUriFrom, pRef) ? fUriTo + pRef.substring(fUriFrom.length()) : null;
  }
}
