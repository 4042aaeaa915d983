package com.velvevo.m.bdp.item.fs;

import eu.velvevo.wsp.provider.IWspDefinition;

/**
 * Repository of the item workspaces (HWorkspaceFs): its workspace provider lists their definitions and finds one by code.
 */
public abstract class HRepositoryFs2 implements Iterable<IWspDefinition> {

  public abstract HRepositoryFs2 getWspProvider();

  /** @return the definition of the workspace pWspCode, null if none. */
  public abstract IWspDefinition getWspDefinition(String pWspCode);
}
