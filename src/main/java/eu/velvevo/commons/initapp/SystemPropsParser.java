package eu.velvevo.commons.initapp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the references ${name} to system properties in a string.
 */
public class SystemPropsParser {

  protected static final Pattern sRef = Pattern.compile("\\$\\{([^}]*)\\}");

  /** pStr with each ${name} replaced by the system property name; an unset property is left as is. */
  public static String replaceProps(String pStr) {
    Matcher vM = sRef.matcher(pStr);
    StringBuilder vBuf = new StringBuilder();
    while (vM.find()) {
      vM.appendReplacement(vBuf, Matcher.quoteReplacement(System.getProperty(vM.group(1), vM.group())));
    }
    return vM.appendTail(vBuf).toString();
  }
}
