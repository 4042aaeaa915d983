package com.velvevo.src.feature.uris;

/**
 * Uri helpers. Uris use '/' as separator: "" is the root, "/a/b" a descendant.
 */
public class SrcFeatureUris {

  /** "/a/b/c" gives "/a/b", "/a" gives "". */
  public static String extractParentFromUri(String pUri) {
    int vOffset = pUri.lastIndexOf('/');
    return vOffset > 0 ? pUri.substring(0, vOffset) : "";
  }

  /** "/a/b/c" gives "c". */
  public static String extractLeafNameFromUri(String pUri) {
    return pUri.substring(pUri.lastIndexOf('/') + 1);
  }

  /** True if pUri is pAncestorUri or lies below it ("/a" is an ancestor of "/a/b", not of "/ab"). */
  public static boolean isAncestorOrSameUri(String pAncestorUri, String pUri) {
    if (!pUri.startsWith(pAncestorUri))
      return false;
    int vLen = pAncestorUri.length();
    return pUri.length() == vLen || pUri.charAt(vLen) == '/';
  }
}
