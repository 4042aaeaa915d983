/*
 * Read-only settings that StructTree holds for storing a tree: flags for what is stored and for
 * thread safety, node capacities, list structs for keys and values, cluster names, key ordering
 * and balancing layout.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.tree.impl.IBalancingLayout;

import java.util.Comparator;

public interface ITreeStorageConfig {

  boolean isSizeStored();

  boolean isAverageCapacityStored();

  boolean isTreeThreadSafe();

  int getRakeCapacity();

  int getSlotCapacity();

  IStructList<?> getKeysStruct();

  IStructList<?> getValuesStruct();

  String getClusterRakes();

  String getClusterSlots();

  Comparator getKeyComparator();

  IBalancingLayout getBalancingLayout();

}
