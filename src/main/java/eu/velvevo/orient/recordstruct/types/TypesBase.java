/*
 * Exposes one shared static instance of each base struct type, each built with its own numeric
 * type id between 128 and 196, grouped by kind into reserved id ranges. The class is abstract and
 * only serves as a holder for these constants. Each id is passed straight to the struct's
 * constructor, so adding a type means picking an unused id inside the matching reserved range.
 */
package eu.velvevo.orient.recordstruct.types;

import eu.velvevo.orient.recordstruct.lib.base.StructBlob;
import eu.velvevo.orient.recordstruct.lib.base.StructDictionary;
import eu.velvevo.orient.recordstruct.lib.base.StructList;
import eu.velvevo.orient.recordstruct.lib.base.StructListLong;
import eu.velvevo.orient.recordstruct.lib.base.StructListRID;
import eu.velvevo.orient.recordstruct.lib.base.StructMap;
import eu.velvevo.orient.recordstruct.lib.base.StructRID;
import eu.velvevo.orient.recordstruct.lib.base.StructSet;
import eu.velvevo.orient.recordstruct.lib.base.StructSortedDic;
import eu.velvevo.orient.recordstruct.lib.base.StructSortedMap;
import eu.velvevo.orient.recordstruct.lib.base.StructSortedSet;
import eu.velvevo.orient.recordstruct.lib.base.StructSubRecord;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableDictionary;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableMap;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableSortedDic;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableSortedMap;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableSortedSet;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableString;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.lib.tree.StructTreeRake;
import eu.velvevo.orient.recordstruct.lib.tree.StructTreeSlotKV;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.StructLink;

/**
 * Static references to the basic types.
 */
public abstract class TypesBase {

  // =============================================================================
  // Type Ids 128 => 255
  // =============================================================================
  public static final StructRID RID = new StructRID(128);
  /**
   * Sub-record and RID-list types take the ids right after RID (128), so 128 to 130 are used in a
   * row.
   */
  public static final StructSubRecord SUBRECORD = new StructSubRecord(129);
  public static final StructListRID LIST_RID = new StructListRID(130);
  /**
   * Both tiny-link types are the generic StructLink bound to ValueLinkTiny; only their id and the
   * linked-is-slave flag differ.
   */
  public static final IStructLink<ValueLinkTiny> LINK_TINY = new StructLink<>(131, ValueLinkTiny.class);
  /**
   * setLinkedIsSlave(true) is chained on the new instance and its return value is what gets
   * stored, so this constant holds whatever that call returns, typed as IStructLink.
   */
  public static final IStructLink<ValueLinkTiny> LINK_TINY_LINKEDSLAVE = new StructLink<>(132, ValueLinkTiny.class).setLinkedIsSlave(true);

  // =============================================================================
  // Tree internes
  // =============================================================================
  public static final StructTreeRake TREE_RAKE = new StructTreeRake(157);
  /**
   * The tree-internal ids 157 and 158 sit just below the bigable range that starts at 160.
   */
  public static final StructTreeSlotKV TREE_SLOT_KV = new StructTreeSlotKV(158);

  // =============================================================================
  // Type Ids 160 => 167 - reserves pour les bigable (coll)
  // =============================================================================
  public static final StructBigableString BIGABLE_STRING = new StructBigableString(160);
  /**
   * The bigable types use 160 to 165 of their reserved 160 to 167 range, leaving 166 and 167 free.
   */
  public static final StructBigableMap BIGABLE_MAP = new StructBigableMap(161);
  public static final StructBigableSortedDic BIGABLE_SORTED_DIC = new StructBigableSortedDic(162);
  public static final StructBigableSortedMap BIGABLE_SORTED_MAP = new StructBigableSortedMap(163);
  public static final StructBigableSortedSet BIGABLE_SORTED_SET = new StructBigableSortedSet(164);
  /**
   * The dictionary is the last bigable id (165), after the sorted variants at 162 to 164.
   */
  public static final StructBigableDictionary BIGABLE_DICTIONARY = new StructBigableDictionary(165);

  // =============================================================================
  // Type Ids 170 => 175 - reserves pour les blobs (bulbes)
  // =============================================================================
  public static final StructBlob BLOB = new StructBlob(170);

  // =============================================================================
  // Type Ids 180 => 191 - reserves pour les collections
  // =============================================================================
  public static final StructList LIST = new StructList(180);
  /**
   * The collection types use 180 to 186 of their reserved 180 to 191 range; 187 to 191 are still
   * free.
   */
  public static final StructSet SET = new StructSet(181);
  public static final StructMap MAP = new StructMap(182);
  public static final StructDictionary DICTIONARY = new StructDictionary(183);
  public static final StructSortedDic SORTED_DICTIONARY = new StructSortedDic(184);
  public static final StructSortedMap SORTED_MAP = new StructSortedMap(185);
  /**
   * The sorted set is the last collection id at 186.
   */
  public static final StructSortedSet SORTED_SET = new StructSortedSet(186);

  // =============================================================================
  // Type Ids 195 => 199 - reserves pour les structlistLong
  // =============================================================================
  public static final StructListLong LIST_LONG = new StructListLong(195, false);
  /**
   * This is the same StructListLong class as LIST_LONG (195), built with the flag set to true and
   * with the next id, 196.
   */
  public static final StructListLong LIST_LONG_CACHED = new StructListLong(196, true);

}
