package eu.velvevo.commons.syntax.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Map;

/**
 * Streams JSON text to a writer; commas between members and items are put in automatically.
 */
public class JsonSerializer {

  protected Writer fWriter;

  /** True when a value was just written at the current level, so the next one needs a comma. */
  protected boolean fComma;

  public JsonSerializer(Writer pWriter) {
    fWriter = pWriter;
  }

  public JsonSerializer startObject() throws IOException {
    return open('{');
  }

  public JsonSerializer endObject() throws IOException {
    return close('}');
  }

  public JsonSerializer startArray() throws IOException {
    return open('[');
  }

  public JsonSerializer endArray() throws IOException {
    return close(']');
  }

  public JsonSerializer key(String pKey) throws IOException {
    sep();
    writeString(pKey);
    fWriter.write(':');
    fComma = false;
    return this;
  }

  public JsonSerializer valString(String pVal) throws IOException {
    if (pVal == null) {
      return raw("null");
    }
    sep();
    writeString(pVal);
    fComma = true;
    return this;
  }

  public JsonSerializer valBoolean(boolean pVal) throws IOException {
    return raw(pVal ? "true" : "false");
  }

  public JsonSerializer valArray(Iterable<?> pVals) throws Exception {
    startArray();
    for (Object vVal : pVals) {
      val(vVal);
    }
    return endArray();
  }

  public JsonSerializer valArray(Object[] pVals) throws Exception {
    return valArray(Arrays.asList(pVals));
  }

  /** Writes a map as an object, an iterable or an array as an array, an IJsonisable through itself. */
  public JsonSerializer val(Object pVal) throws Exception {
    if (pVal == null || pVal instanceof Boolean || pVal instanceof Number) {
      raw(String.valueOf(pVal));
    } else if (pVal instanceof IJsonisable) {
      ((IJsonisable) pVal).writeJson(this);
    } else if (pVal instanceof Map) {
      startObject();
      for (Map.Entry<?, ?> vEntry : ((Map<?, ?>) pVal).entrySet()) {
        key(String.valueOf(vEntry.getKey()));
        val(vEntry.getValue());
      }
      endObject();
    } else if (pVal instanceof Iterable) {
      valArray((Iterable<?>) pVal);
    } else if (pVal instanceof Object[]) {
      valArray((Object[]) pVal);
    } else {
      valString(pVal.toString());
    }
    return this;
  }

  /** Writes the comma due before a key or a value that follows a value of the same level. */
  protected void sep() throws IOException {
    if (fComma) fWriter.write(',');
  }

  protected JsonSerializer open(char pChar) throws IOException {
    sep();
    fWriter.write(pChar);
    fComma = false;
    return this;
  }

  protected JsonSerializer close(char pChar) throws IOException {
    fWriter.write(pChar);
    fComma = true;
    return this;
  }

  protected JsonSerializer raw(String pText) throws IOException {
    sep();
    fWriter.write(pText);
    fComma = true;
    return this;
  }

  protected void writeString(String pStr) throws IOException {
    fWriter.write('"');
    for (int i = 0; i < pStr.length(); i++) {
      char vChar = pStr.charAt(i);
      switch (vChar) {
        case '"':
          fWriter.write("\\\"");
          break;
        case '\\':
          fWriter.write("\\\\");
          break;
        case '\n':
          fWriter.write("\\n");
          break;
        case '\r':
          fWriter.write("\\r");
          break;
        case '\t':
          fWriter.write("\\t");
          break;
        default:
          if (vChar < 0x20) {
            fWriter.write(String.format("\\u%04x", (int) vChar));
          } else {
            fWriter.write(vChar);
          }
      }
    }
    fWriter.write('"');
  }
}
