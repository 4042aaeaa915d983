package com.velvevo.m.bdp.module.fulltext;

import com.velvevo.src.search.exp.FullText;

import eu.velvevo.wsp.item.IItemDef;

/**
 * Module of an item type that searches the text of its items (found by IItemType.getModuleByClass).
 */
public interface IModuleFullText {

  /** @return the results of the search of pTerms in the item (with the details if pWithResults), null if not found. */
  public FullText.FullTextResults match(IItemDef pItemDef, String[] pTerms, boolean pWithResults) throws Exception;
}
