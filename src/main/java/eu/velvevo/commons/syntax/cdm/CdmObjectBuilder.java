package eu.velvevo.commons.syntax.cdm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads CDM, the compact text of an object (see CdmSerializer): {k:v,k2:v2} gives a Map, [v,v2] a List,
 * anything else a String, which ends at the next , or closing bracket (or : in a key); \ escapes the next char.
 */
public class CdmObjectBuilder {

  protected String fText;
  protected int fPos;

  protected CdmObjectBuilder(String pText) {
    fText = pText;
  }

  public static Object parseCdm(String pCdm) throws Exception {
    CdmObjectBuilder vBuilder = new CdmObjectBuilder(pCdm);
    Object vResult = vBuilder.readValue("");
    if (vBuilder.fPos < pCdm.length()) throw vBuilder.error();
    return vResult;
  }

  /** Reads a value; a string ends at one of pStops. */
  protected Object readValue(String pStops) throws Exception {
    char vC = fPos < fText.length() ? fText.charAt(fPos) : 0;
    if (vC == '{') {
      fPos++;
      Map<String, Object> vMap = new LinkedHashMap<>();
      if (!next('}')) {
        do {
          String vKey = readString(":,}");
          if (!next(':')) throw error();
          vMap.put(vKey, readValue(",}"));
        } while (next(','));
        if (!next('}')) throw error();
      }
      return vMap;
    }
    if (vC == '[') {
      fPos++;
      List<Object> vList = new ArrayList<>();
      if (!next(']')) {
        do {
          vList.add(readValue(",]"));
        } while (next(','));
        if (!next(']')) throw error();
      }
      return vList;
    }
    return readString(pStops);
  }

  /** Reads up to the next unescaped char of pStops (or the end). */
  protected String readString(String pStops) {
    StringBuilder vBuf = new StringBuilder();
    for (; fPos < fText.length(); fPos++) {
      char vC = fText.charAt(fPos);
      if (pStops.indexOf(vC) >= 0) break;
      if (vC == '\\' && fPos + 1 < fText.length()) vC = fText.charAt(++fPos);
      vBuf.append(vC);
    }
    return vBuf.toString();
  }

  /** Consumes pC if it comes next. */
  protected boolean next(char pC) {
    if (fPos < fText.length() && fText.charAt(fPos) == pC) {
      fPos++;
      return true;
    }
    return false;
  }

  protected Exception error() {
    return new Exception("CDM syntax error at " + fPos + " in: " + fText);
  }
}
