package eu.velvevo.commons.syntax.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON text: an object gives a Map, an array a List, a number a Long or a Double, then String, Boolean or null.
 */
public class JsonParser {

  protected CharSequence fText;
  protected int fPos;

  /** The value of pText (one JSON value, with optional blanks around). */
  public Object parseValue(CharSequence pText) throws Exception {
    fText = pText;
    fPos = 0;
    Object vResult = readValue();
    if (skipBlanks() >= 0) throw error();
    return vResult;
  }

  protected Object readValue() throws Exception {
    int vC = skipBlanks();
    if (vC == '{') {
      fPos++;
      Map<String, Object> vMap = new LinkedHashMap<>();
      if (skipBlanks() == '}') {
        fPos++;
        return vMap;
      }
      do {
        if (skipBlanks() != '"') throw error();
        String vKey = readString();
        if (skipBlanks() != ':') throw error();
        fPos++;
        vMap.put(vKey, readValue());
      } while (next(','));
      if (!next('}')) throw error();
      return vMap;
    }
    if (vC == '[') {
      fPos++;
      List<Object> vList = new ArrayList<>();
      if (skipBlanks() == ']') {
        fPos++;
        return vList;
      }
      do {
        vList.add(readValue());
      } while (next(','));
      if (!next(']')) throw error();
      return vList;
    }
    if (vC == '"') return readString();
    int vStart = fPos;
    while (fPos < fText.length() && "+-.eE0123456789truefalsn".indexOf(fText.charAt(fPos)) >= 0) fPos++;
    String vWord = fText.subSequence(vStart, fPos).toString();
    switch (vWord) {
      case "true":
        return Boolean.TRUE;
      case "false":
        return Boolean.FALSE;
      case "null":
        return null;
      case "":
        throw error();
    }
    try {
      return vWord.matches("-?\\d+") ? (Object) Long.valueOf(vWord) : (Object) Double.valueOf(vWord);
    } catch (NumberFormatException e) {
      throw error();
    }
  }

  /** Reads the string starting at fPos (on its opening quote). */
  protected String readString() throws Exception {
    StringBuilder vBuf = new StringBuilder();
    fPos++;
    while (true) {
      if (fPos >= fText.length()) throw error();
      char vC = fText.charAt(fPos++);
      if (vC == '"') return vBuf.toString();
      if (vC == '\\') {
        if (fPos >= fText.length()) throw error();
        vC = fText.charAt(fPos++);
        switch (vC) {
          case 'b': vC = '\b'; break;
          case 'f': vC = '\f'; break;
          case 'n': vC = '\n'; break;
          case 'r': vC = '\r'; break;
          case 't': vC = '\t'; break;
          case 'u':
            if (fPos + 4 > fText.length()) throw error();
            vC = (char) Integer.parseInt(fText.subSequence(fPos, fPos + 4).toString(), 16);
            fPos += 4;
        }
      }
      vBuf.append(vC);
    }
  }

  /** Skips blanks; returns the char at fPos, or -1 at the end. */
  protected int skipBlanks() {
    while (fPos < fText.length() && Character.isWhitespace(fText.charAt(fPos))) fPos++;
    return fPos < fText.length() ? fText.charAt(fPos) : -1;
  }

  /** Consumes pC if it is the next char after blanks. */
  protected boolean next(char pC) {
    if (skipBlanks() != pC) return false;
    fPos++;
    return true;
  }

  protected Exception error() {
    return new Exception("JSON syntax error at " + fPos + " in: " + fText);
  }
}
