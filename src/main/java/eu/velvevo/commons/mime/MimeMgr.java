package eu.velvevo.commons.mime;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds MIME types from the extension of a name or URL.
 */
public class MimeMgr {

  protected static final MimeMgr sDefault = new MimeMgr();

  /** Types by lower-case extension, looked up before the JDK's table. */
  protected final Map<String, String> fMimes = new HashMap<>();
  protected final FileNameMap fJdkMap = URLConnection.getFileNameMap();

  protected MimeMgr() {
    fMimes.put("xml", "text/xml");
    fMimes.put("css", "text/css");
    fMimes.put("js", "application/javascript");
    fMimes.put("json", "application/json");
    fMimes.put("svg", "image/svg+xml");
    fMimes.put("xhtml", "application/xhtml+xml");
  }

  public static MimeMgr getDefaultMimeMgr() {
    return sDefault;
  }

  /** Type for the extension of the last segment of pUrl (query and fragment ignored), null if unknown. */
  public String searchMimeFromUrl(String pUrl) {
    if (pUrl == null)
      return null;
    int vEnd = pUrl.length();
    for (int i = 0; i < vEnd; i++) {
      char vC = pUrl.charAt(i);
      if (vC == '?' || vC == '#')
        vEnd = i;
    }
    String vName = pUrl.substring(pUrl.lastIndexOf('/', vEnd - 1) + 1, vEnd);
    int vDot = vName.lastIndexOf('.');
    if (vDot < 0)
      return null;
    String vMime = fMimes.get(vName.substring(vDot + 1).toLowerCase());
    return vMime != null ? vMime : fJdkMap.getContentTypeFor(vName);
  }
}
