package eu.velvevo.commons.util.lang;

import java.util.Map;

/**
 * Options given as an array of pairs: name, value, name, value...
 */
public class Options {

  /** Value of the option pName, null if absent (or if pOptions is null). */
  public static Object get(Object[] pOptions, String pName) {
    if (pOptions != null) {
      for (int i = 0; i + 1 < pOptions.length; i += 2) {
        if (pName.equals(pOptions[i])) return pOptions[i + 1];
      }
    }
    return null;
  }

  /** True if the option pName is Boolean.TRUE or the string "true". */
  public static boolean isTrue(Object[] pOptions, String pName) {
    Object vVal = get(pOptions, pName);
    return vVal != null && Boolean.parseBoolean(vVal.toString());
  }

  /** The entries of pMap as options, null if pMap is null. */
  public static Object[] mapToOptions(Map<String, ?> pMap) {
    if (pMap == null) return null;
    Object[] vResult = new Object[pMap.size() * 2];
    int i = 0;
    for (Map.Entry<String, ?> vEntry : pMap.entrySet()) {
      vResult[i++] = vEntry.getKey();
      vResult[i++] = vEntry.getValue();
    }
    return vResult;
  }
}
