/*
 * Saves struct records holding many value types into the "default" cluster, then acquires another
 * database through driver() and compares what comes back. plain turns a value tree into ordinary
 * maps, lists and pojos, so a saved tree and a reloaded tree compare with equals. Bigable
 * collections are checked against their size thresholds by counting the records in the cluster
 * after each save. The count grows when a collection moves into its own sub-record and shrinks
 * when it comes back inline.
 */
package eu.velvevo.orient.recordstruct;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.TempDb;
import eu.velvevo.orient.recordstruct.lib.base.*;
import eu.velvevo.orient.recordstruct.lib.bigable.*;
import eu.velvevo.orient.recordstruct.lib.primitive.*;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;
import eu.velvevo.orient.recordstruct.struct.StructProvider;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.*;

import org.junit.Test;

/**
 * Struct records: typed values saved, then read back through a reopened driver.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class RecordStructTest extends TempDb {
  // A custom string struct; the test checks that a reloaded value still reports this exact struct.
  static final StructStringCustom STR = new StructStringCustom(new ExtendedStructId(241, 1), "testStr");
  // A second bigable sorted map struct with its own id, saved next to the built-in one with the
  // same 80 entries.
  static final StructBigableCollection<ValueBigableSortedMap<?, ?>> BIG_MAP = new StructBigableCollection<>(new ExtendedStructId(241, 17),
      ValueBigableSortedMap.class, "tBigMap");
  /** A binding for Collection, a supertype of the bindings for List and SortedSet, made after them. */
  static final Struct<ValueLong> COLL = new Struct<ValueLong>(new ExtendedStructId(241, 18), ValueLong.class, "tColl") {
    {
      // The provider is loaded before the Collection binding is added, so the built-in List and
      // SortedSet bindings exist first and still win for ArrayList and TreeSet, while HashSet
      // falls to COLL.
      StructProvider.load();
      addBindingSuperClass(Collection.class);
    }
  };

  /** The pojo tree of a value, with sub-records and bigable forms unwrapped. */
  static Object plain(Object pValue) {
    // Records unwrap to their value, and bigable forms and sub-records unwrap to their pojo; each
    // is then flattened again.
    if (pValue instanceof IRecordStruct) return plain(((IRecordStruct) pValue).getValue());
    if (pValue instanceof ValueBigableMap || pValue instanceof ValueBigableSortedSet || pValue instanceof ValueSubRecord) return plain(((IValue) pValue).getPojo());
    if (pValue instanceof Map) {
      Map<Object, Object> vMap = new LinkedHashMap<>();
      // Keys are flattened as well as values, so map keys that are IValues compare as their pojos.
      for (Map.Entry vEntry : ((Map<?, ?>) pValue).entrySet()) vMap.put(plain(vEntry.getKey()), plain(vEntry.getValue()));
      return vMap;
    }
    if (pValue instanceof Collection) {
      List<Object> vList = new ArrayList<>();
      // Any collection, sets included, becomes a list in iteration order, so a sorted set compares
      // with a list such as longs(31).
      for (Object vItem : (Collection) pValue) vList.add(plain(vItem));
      return vList;
    }
    // Leaves become their pojo; anything else, null included, is returned unchanged.
    return pValue instanceof IValue ? ((IValue) pValue).getPojo() : pValue;
  }

  static List<Long> longs(int pCount) {
    List<Long> vList = new ArrayList<>();
    // Multiples of 3 from 0; for example, longs(4) is [0, 3, 6, 9].
    for (long i = 0; i < pCount; i++) vList.add(i * 3);
    return vList;
  }

  @Test
  public void testSaveAndReloadAfterReopen() {
    IDatabase vDb = driver().acquireDatabase();
    IRecordStruct<IValue<?>> vRec = vDb.newRecord("default");
    ValueDictionary<IValue<?>> vRoot = (ValueDictionary) TypesBase.DICTIONARY.toValue(null, vRec);
    vRec.setValue(vRoot);
    // Extreme numbers, non-ASCII text, a string of over 300 characters and a null string check the
    // encoding of primitive values.
    vRoot.put("long", new ValueLong(Long.MIN_VALUE));
    vRoot.put("int", new ValueInteger(-7));
    vRoot.put("str", new ValueStringCustom(STR, "héllo €"));
    vRoot.put("longStr", new ValueStringCustom(STR, "x".repeat(300) + "é"));
    vRoot.put("nullStr", STR.toValue(null, vRoot));
    // the more specific bindings come before the one for Collection
    assertSame(TypesBase.LIST, StructProvider.findStruct(new ArrayList<>()));
    assertSame(TypesBase.SORTED_SET, StructProvider.findStruct(new TreeSet<>()));
    assertSame(COLL, StructProvider.findStruct(new HashSet<>()));
    // putPojo picks each struct from the pojo's class, nested lists and a null element included.
    vRoot.putPojo("list", asList(1L, "a", null, asList(2L, 3)));
    vRoot.putPojo("sortedSet", new TreeSet<>(asList("b", "c", "a")));
    vRoot.putPojo("dic", Collections.singletonMap("k", 5L));
    vRoot.put("longs", (IValue) TypesBase.LIST_LONG.toValue(asList(5L, Long.MAX_VALUE), vRoot));
    ValueSubRecord vSub = new ValueSubRecord(vRoot);
    vRoot.put("sub", vSub);
    // The sub-record gets its value after it was put into the dictionary.
    vSub.getPojo().setValue(new ValueLong(99L));
    // 100 elements and 80 entries are above the 64 that stay inline in the threshold test below.
    vRoot.put("bigSet", (IValue) TypesBase.BIGABLE_SORTED_SET.toValue(longs(100), vRoot));
    Map<Object, Object> vBig = new HashMap<>();
    for (long i = 0; i < 80; i++) vBig.put(i, "v" + i);
    vRoot.put("bigMap", (IValue) TypesBase.BIGABLE_SORTED_MAP.toValue(vBig, vRoot));
    vRoot.put("bigMap2", (IValue) BIG_MAP.toValue(vBig, vRoot));
    vDb.save(vRec);
    ORID vRid = vRec.getIdentity().copy();
    // The expected tree is taken before close, from the in-memory values.
    Object vExpected = plain(vRoot);
    vDb.close();

    vDb = driver().acquireDatabase();
    IRecordStruct<IValue<?>> vLoaded = vDb.load(vRid);
    assertEquals(vExpected, plain(vLoaded.getValue()));
    ValueDictionary<IValue<?>> vRoot2 = (ValueDictionary) vLoaded.getValue();
    assertSame(STR, vRoot2.get("str").getStruct());
    // The reloaded map is sorted by key, so its first key is 0.
    assertEquals(0L, ((ValueBigableSortedMap<IValue<?>, ?>) (IValue) vRoot2.get("bigMap")).getPojo().firstKey().getPojo());
    assertEquals(80, ((ValueBigableSortedMap<IValue<?>, ?>) (IValue) vRoot2.get("bigMap2")).getPojo().size());
    vDb.close();
  }

  /** A record without a value: its pojo is null and events pass it by, also after a reopen. */
  @Test
  public void testWithoutValue() {
    IDatabase vDb = driver().acquireDatabase();
    IRecordStruct<IValue<?>> vRec = vDb.newRecord("default");
    // A new record has no value, so its pojo is null.
    assertNull(vRec.getPojo());
    ValueDictionary<IValue<?>> vRoot = (ValueDictionary) TypesBase.DICTIONARY.toValue(null, vRec);
    vRec.setValue(vRoot);
    // The sub-record is saved without a value; after the event it still reads as null.
    vRoot.put("sub", new ValueSubRecord(vRoot));
    vDb.save(vRec);
    ORID vRid = vRec.getIdentity().copy();
    vDb.close();

    vDb = driver().acquireDatabase();
    vRec = vDb.load(vRid);
    ((IRecordStruct.IRecordStructInternal) vRec).onEvent("touch", true, true, null);
    assertNull(((ValueSubRecord) ((ValueDictionary) vRec.getValue()).get("sub")).getPojo().getPojo());
    vDb.close();
  }

  @Test
  public void testUpdateAndThresholds() {
    IDatabase vDb = driver().acquireDatabase();
    IRecordStruct<IValue<?>> vRec = vDb.newRecord("default");
    ValueDictionary<IValue<?>> vRoot = (ValueDictionary) TypesBase.DICTIONARY.toValue(null, vRec);
    vRec.setValue(vRoot);
    // 64 elements stay inline, while 65 dictionary entries move to a sub-record.
    vRoot.put("set", (IValue) TypesBase.BIGABLE_SORTED_SET.toValue(longs(64), vRoot));
    Map<String, Object> vMap = new HashMap<>();
    for (int i = 0; i < 65; i++) vMap.put("k" + i, (long) i);
    vRoot.put("dic", (IValue) TypesBase.BIGABLE_DICTIONARY.toValue(vMap, vRoot));
    vRoot.putPojo("list", asList(1L, 2L));
    vDb.save(vRec);
    ORID vRid = vRec.getIdentity().copy();
    // 64 elements stay inline, 65 move to a sub-record
    assertEquals(2, vDb.countClusterElements("default"));
    ValueBigableSortedSet vSet = (ValueBigableSortedSet) vRoot.get("set");
    // The pojo is edited directly, so setDirty is needed to mark the set changed; its 65 elements
    // put it into a sub-record, making three records.
    vSet.getPojo().add(new ValueLong(1000L));
    vSet.setDirty();
    vDb.save(vRec);
    assertEquals(3, vDb.countClusterElements("default"));
    vDb.close();

    vDb = driver().acquireDatabase();
    vRec = vDb.load(vRid);
    vRoot = (ValueDictionary) vRec.getValue();
    vSet = (ValueBigableSortedSet) vRoot.get("set");
    SortedSet<IValue<?>> vValues = (SortedSet) vSet.getPojo();
    while (vValues.size() > 32) vValues.remove(vValues.last());
    // The list edits go through ValueList itself and are saved without a setDirty call.
    vSet.setDirty();
    ((ValueList) vRoot.get("list")).remove(0);
    ((ValueList) vRoot.get("list")).add(new ValueLong(7L));
    vDb.save(vRec);
    // 32 stay in the sub-record, 31 come back inline and the sub-record goes
    assertEquals(3, vDb.countClusterElements("default"));
    vValues.remove(vValues.last());
    vSet.setDirty();
    vDb.save(vRec);
    assertEquals(2, vDb.countClusterElements("default"));
    vDb.close();

    vDb = driver().acquireDatabase();
    vRoot = (ValueDictionary) ((IRecordStruct<?>) vDb.load(vRid)).getValue();
    // The set held longs(64) plus 1000; trimming from the top dropped 1000 and the largest
    // multiples, leaving 0, 3, up to 90.
    assertEquals(longs(31), plain(vRoot.get("set")));
    assertEquals(65, ((Map) plain(vRoot.get("dic"))).size());
    // [1, 2] with its first element removed and 7 added gives [2, 7].
    assertEquals(asList(2L, 7L), plain(vRoot.get("list")));
    vDb.close();
  }
}
