/*
 * Checks that a sorted map kept as tree records behaves like java.util.TreeMap, by filling both
 * with the same random entries through fill and comparing them. Each test makes a record holding
 * an empty tree value from one of the four StructTree definitions, fills and saves it, then reads
 * it back through map or after a reopen to compare and edit it. The definitions differ only in
 * slot and rake capacities and in thread safety, so the same checks run against several node
 * layouts.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import static org.junit.Assert.*;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.TempDb;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.tree.impl.RSTreeRWLock;

import java.util.ArrayList;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Sorted maps stored as records of rakes and slots (small capacities so that nodes split and merge).
 */
public class TreeTest extends TempDb {
  /**
   * Slot capacity 8 and rake capacity 4; keys and values are lists of longs, and both kinds of
   * node record go to cluster "default".
   */
  static final StructTree TREE = new StructTree(new ExtendedStructId(244, 1), "tTree").setTreeConfig(new TreeStorageConfig()
      .setKeysStruct(TypesBase.LIST_LONG).setValuesStruct(TypesBase.LIST_LONG).setClusterRakes("default").setClusterSlots("default")
      .setSlotCapacity(8).setRakeCapacity(4));
  /**
   * Same layout as TREE plus setTreeThreadSafe(true), which makes getPojo hand out an
   * RSTreeRWLock, as testLockedTreeFreesMemoryAndDeletesNodes asserts.
   */
  static final StructTree TREE_LOCK = new StructTree(new ExtendedStructId(244, 2), "tTreeLock").setTreeConfig(new TreeStorageConfig()
      .setKeysStruct(TypesBase.LIST_LONG).setValuesStruct(TypesBase.LIST_LONG).setClusterRakes("default").setClusterSlots("default")
      .setSlotCapacity(8).setRakeCapacity(4).setTreeThreadSafe(true));
  /**
   * Only the slot capacity (16) is set; the rake capacity stays at the config default.
   */
  static final StructTree TREE_16 = new StructTree(new ExtendedStructId(244, 3), "tTree16").setTreeConfig(new TreeStorageConfig()
      .setKeysStruct(TypesBase.LIST_LONG).setValuesStruct(TypesBase.LIST_LONG).setClusterRakes("default").setClusterSlots("default")
      .setSlotCapacity(16));
  /**
   * No capacity is set, so slots and rakes both take the config defaults.
   */
  static final StructTree TREE_64 = new StructTree(new ExtendedStructId(244, 4), "tTree64").setTreeConfig(new TreeStorageConfig()
      .setKeysStruct(TypesBase.LIST_LONG).setValuesStruct(TypesBase.LIST_LONG).setClusterRakes("default").setClusterSlots("default"));

  /**
   * Loads the record by rid and returns the map view of its tree value.
   */
  static SortedMap<Long, Long> map(IDatabase pDb, ORID pRid) {
    // Clearing the level-1 cache first keeps the load from handing back a record instance already
    // held in memory.
    pDb.getLevel1Cache().clear();
    return ((ValueTree<Long, Long>) ((IRecordStruct<?>) pDb.load(pRid)).getValue()).getPojo();
  }

  /** Fills pMap and pRef with the same random entries, then removes every third key from both. */
  static void fill(SortedMap<Long, Long> pMap, TreeMap<Long, Long> pRef, int pCount) {
    // Seeding with pCount makes the entries repeatable: the same count always draws the same keys.
    Random vRnd = new Random(pCount);
    for (int i = 0; i < pCount; i++) {
      // Keys fall in 0..9999, so repeated draws overwrite and the map can end up smaller than
      // pCount; each value is the negated key, so a value check also checks the pairing.
      long vKey = vRnd.nextInt(10000);
      pMap.put(vKey, -vKey);
      pRef.put(vKey, -vKey);
    }
    int i = 0;
    // Iterates over a copy, since removing from pRef while walking its live key set would throw
    // ConcurrentModificationException.
    for (Long vKey : new ArrayList<>(pRef.keySet())) {
      // Removes the keys at sorted positions 0, 3, 6 and so on; comparing the two returned old
      // values also checks that remove reports the same previous value.
      if (i++ % 3 == 0) assertEquals(pRef.remove(vKey), pMap.remove(vKey));
    }
  }

  @Test
  public void testTreeKeepsContentAcrossReopen() {
    IDatabase vDb = driver().acquireDatabase();
    IRecordStruct<IValue<?>> vRec = vDb.newRecord("default");
    // toValue(null, vRec) gives an empty tree bound to vRec.
    ValueTree<Long, Long> vTree = (ValueTree<Long, Long>) TREE.toValue(null, vRec);
    vRec.setValue(vTree);
    TreeMap<Long, Long> vRef = new TreeMap<>();
    fill(vTree.getPojo(), vRef, 300);
    assertEquals(vRef, vTree.getPojo());
    // Keys are never negative, so -1 must be absent.
    assertNull(vTree.getPojo().get(-1L));
    vDb.save(vRec);
    // The identity is copied so it stays usable after the session and driver are closed.
    ORID vRid = vRec.getIdentity().copy();
    vDb.close();
    // Closing the driver makes the next acquireDatabase read the tree after a reopen.
    fDrivers.get(0).close();

    vDb = driver().acquireDatabase();
    SortedMap<Long, Long> vMap = map(vDb, vRid);
    assertEquals(vRef.size(), vMap.size());
    // Key order and value order are compared separately, on top of size, ends and hashCode.
    assertEquals(new ArrayList<>(vRef.keySet()), new ArrayList<>(vMap.keySet()));
    assertEquals(new ArrayList<>(vRef.values()), new ArrayList<>(vMap.values()));
    assertEquals(vRef.firstKey(), vMap.firstKey());
    assertEquals(vRef.lastKey(), vMap.lastKey());
    assertEquals(vRef.hashCode(), vMap.hashCode());
    vMap.clear();
    vMap.put(5L, 6L);
    // Saving the record loaded again stores the clear and put made through vMap; map then reads
    // the result from storage.
    vDb.save((IRecordStruct<?>) vDb.load(vRid));
    assertEquals(new TreeMap<>(java.util.Collections.singletonMap(5L, 6L)), map(vDb, vRid));
    vDb.close();
  }

  @Test
  public void testLockedTreeFreesMemoryAndDeletesNodes() {
    IDatabase vDb = driver().acquireDatabase();
    // Record count before the test, so the final check proves that deleting the tree removes every
    // node record it added.
    long vCount = vDb.countClusterElements("default");
    IRecordStruct<IValue<?>> vRec = vDb.newRecord("default");
    ValueTree<Long, Long> vTree = (ValueTree<Long, Long>) TREE_LOCK.toValue(null, vRec);
    vRec.setValue(vTree);
    SortedMap<Long, Long> vMap = vTree.getPojo();
    assertTrue(vMap instanceof RSTreeRWLock);
    TreeMap<Long, Long> vRef = new TreeMap<>();
    fill(vMap, vRef, 400);
    vDb.save(vRec);
    // Freeing memory drops loaded nodes; they are read back from their records.
    ((RSTreeRWLock<?, ?>) vMap).memoryUsageLow(0, 0);
    assertEquals(vRef, vMap);
    // A second fill with seed 200 adds and removes other keys on top of the reloaded content.
    fill(vMap, vRef, 200);
    vDb.save(vRec);
    // read back, the tree locks again
    assertTrue(map(vDb, vRec.getIdentity()) instanceof RSTreeRWLock);
    assertEquals(vRef, map(vDb, vRec.getIdentity()));
    // Exceeding vCount + 2 shows that the tree record is not alone: node records were written as
    // well.
    assertTrue(vDb.countClusterElements("default") > vCount + 2);
    // Deleting the tree record deletes its node records too.
    vDb.delete((ORecordInternal<?>) vDb.load(vRec.getIdentity()));
    // Back to the starting count, so each node record went with the tree record.
    assertEquals(vCount, vDb.countClusterElements("default"));
    vDb.close();
  }

  /** Trees read back (slot capacity 16 and the default) take puts and removes, or a clear, as a TreeMap; kept across a reopen. */
  @Test
  public void testTreeReadBackCanBeChanged() {
    // Builds four trees: even indexes use TREE_16 and odd ones TREE_64, each with the same 3000
    // draws.
    IDatabase vDb = driver().acquireDatabase();
    ORID[] vRids = new ORID[4];
    TreeMap<Long, Long>[] vRefs = new TreeMap[4];
    for (int i = 0; i < 4; i++) {
      IRecordStruct<IValue<?>> vRec = vDb.newRecord("default");
      ValueTree<Long, Long> vTree = (ValueTree<Long, Long>) (i % 2 == 0 ? TREE_16 : TREE_64).toValue(null, vRec);
      vRec.setValue(vTree);
      vRefs[i] = new TreeMap<>();
      fill(vTree.getPojo(), vRefs[i], 3000);
      vDb.save(vRec);
      vRids[i] = vRec.getIdentity().copy();
    }
    vDb.close();
    vDb = driver().acquireDatabase();
    Random vRnd = new Random(1);
    for (int i = 0; i < 4; i++) {
      SortedMap<Long, Long> vMap = map(vDb, vRids[i]);
      // Trees 0 and 1 (one of each definition) get 2000 random puts and removes; trees 2 and 3 are
      // cleared.
      if (i < 2) {
        for (int j = 0; j < 2000; j++) {
          long vKey = vRnd.nextInt(10000);
          // A random coin picks remove or put; each step compares the old value returned by the
          // tree with the one returned by the TreeMap.
          if (vRnd.nextBoolean()) assertEquals(vRefs[i].remove(vKey), vMap.remove(vKey));
          else assertEquals(vRefs[i].put(vKey, vKey), vMap.put(vKey, vKey));
        }
      } else {
        vMap.clear();
        vRefs[i].clear();
      }
      assertEquals(vRefs[i], vMap);
      // Saves the record loaded again so the edits made through vMap are stored.
      vDb.save((IRecordStruct<?>) vDb.load(vRids[i]));
    }
    vDb.close();
    vDb = driver().acquireDatabase();
    for (int i = 0; i < 4; i++) {
      // After a reopen, each tree must still equal its reference.
      assertEquals(vRefs[i], map(vDb, vRids[i]));
    }
    vDb.close();
  }
}
