package com.velvevo.m.bdp.item.fs;

/**
 * No item type of the workspace fits an uri.
 */
public class NoItemTypeFoundException extends Exception {

  public NoItemTypeFoundException(String pUri) {
    super("No item type found for '" + pUri + "'.");
  }
}
