/*
 * Declares the aspect by which a node lists its versions as nodes and makes a new one from free
 * options; SrcFeatureVersions returns null or does nothing without it.
 */
package com.velvevo.src.feature.versions;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.List;

/**
 * Node whose versions (snapshots) can be made and listed.
 */
public interface IVersionableNodeAspect {

  public static final ISrcAspectDef<IVersionableNodeAspect> TYPE = new SrcAspectDef<>(IVersionableNodeAspect.class, SrcAspectDef.INSTANTIATE_NODE, 1);

  public List<ISrcNode> getNetVersionNodes() throws Exception;

  public void createNetVersion(Object... pOptions) throws Exception;
}
