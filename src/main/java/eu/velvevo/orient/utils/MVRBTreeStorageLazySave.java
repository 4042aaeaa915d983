package eu.velvevo.orient.utils;

import com.orientechnologies.orient.core.type.tree.OMVRBTreeStorage;

import eu.velvevo.orient.manager.index.OTreeDataProv;

/**
 * Persistent tree stored straight in the storage whose changes are written only by {@link #lazySave()}.
 */
public class MVRBTreeStorageLazySave<K, V> extends OMVRBTreeStorage<K, V> {

  public MVRBTreeStorageLazySave(OTreeDataProv<K, V> pProvider) {
    super(pProvider);
  }

  /**
   * Called by the tree after each change: nothing is written here.
   */
  @Override
  public int commitChanges() {
    return 0;
  }

  /**
   * Writes the changed nodes and the tree record.
   */
  public int lazySave() {
    return super.commitChanges();
  }

  @Override
  public void clear() {
    super.clear();
    lazySave();
  }
}
