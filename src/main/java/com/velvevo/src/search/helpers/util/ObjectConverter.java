package com.velvevo.src.search.helpers.util;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Converts the values of search functions.
 */
public class ObjectConverter {

  /**
   * null gives an empty list; a String is split on spaces and commas; a String[] or a Collection gives its items.
   */
  public static String[] getStringList(Object pValue) {
    if (pValue == null)
      return new String[0];
    if (pValue instanceof String[])
      return (String[]) pValue;
    if (pValue instanceof Collection)
      return ((Collection<?>) pValue).stream().map(String::valueOf).toArray(String[]::new);
    String vStr = pValue.toString().trim();
    return vStr.length() == 0 ? new String[0] : vStr.split("[\\s,]+");
  }

  public static boolean stringListContain(String[] pList, String pValue) {
    for (String vItem : pList) {
      if (vItem.equals(pValue))
        return true;
    }
    return false;
  }

  public static double getDouble(String pValue) {
    return Double.parseDouble(pValue);
  }

  /** A Pattern as is, anything else compiled from its string form. */
  public static Pattern getPattern(Object pValue) {
    return pValue instanceof Pattern ? (Pattern) pValue : Pattern.compile(pValue.toString());
  }
}
