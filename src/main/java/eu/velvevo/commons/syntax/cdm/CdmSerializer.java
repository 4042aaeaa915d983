package eu.velvevo.commons.syntax.cdm;

import java.util.Arrays;
import java.util.Map;

/**
 * Writes CDM, a compact text of an object made of maps {k:v,k2:v2}, lists [v,v2] and strings, where
 * \ escapes the chars \ { } [ : , (null gives an empty string). CdmObjectBuilder reads it back.
 */
public class CdmSerializer {

  public static void serializeCdmObject(Object pObj, StringBuilder pBuf) {
    if (pObj instanceof Map) {
      pBuf.append('{');
      String vSep = "";
      for (Map.Entry<?, ?> vEntry : ((Map<?, ?>) pObj).entrySet()) {
        pBuf.append(vSep);
        serializeCdmObject(vEntry.getKey(), pBuf);
        pBuf.append(':');
        serializeCdmObject(vEntry.getValue(), pBuf);
        vSep = ",";
      }
      pBuf.append('}');
    } else if (pObj instanceof Iterable || pObj instanceof Object[]) {
      pBuf.append('[');
      String vSep = "";
      for (Object vItem : pObj instanceof Iterable ? (Iterable<?>) pObj : Arrays.asList((Object[]) pObj)) {
        pBuf.append(vSep);
        serializeCdmObject(vItem, pBuf);
        vSep = ",";
      }
      pBuf.append(']');
    } else if (pObj != null) {
      String vStr = pObj.toString();
      for (int i = 0; i < vStr.length(); i++) {
        char vC = vStr.charAt(i);
        if ("\\{}[]:,".indexOf(vC) >= 0) pBuf.append('\\');
        pBuf.append(vC);
      }
    }
  }
}
