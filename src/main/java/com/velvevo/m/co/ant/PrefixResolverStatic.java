/*
 * Resolves prefixes for Xalan from a map that starts with the xml prefix and grows through
 * parseNsDecl; the context node is ignored.
 */
package com.velvevo.m.co.ant;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Node;

/**
 * Xalan prefix resolver over a fixed set of prefixes, declared as in XML: xmlns:p="uri" xmlns:q='uri2'.
 */
public class PrefixResolverStatic implements PrefixResolver {

  /**
   * Group 1 is the prefix, group 2 a double-quoted uri and group 3 a single-quoted one, so
   * xmlns:a='u' maps a to u; xmlns="u" has no colon and does not match.
   */
  protected static final Pattern sNsDecl = Pattern.compile("xmlns:([^\\s=]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

  protected Map<String, String> fNs = new HashMap<>();

  public PrefixResolverStatic() {
    fNs.put(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
  }

  /** Adds the prefixes declared in pNsDecl. */
  public void parseNsDecl(String pNsDecl) {
    // Each match is added in turn, so a prefix declared twice keeps its last uri.
    Matcher vM = sNsDecl.matcher(pNsDecl);
    while (vM.find()) fNs.put(vM.group(1), vM.group(2) != null ? vM.group(2) : vM.group(3));
  }

  public String getNamespaceForPrefix(String pPrefix) {
    return fNs.get(pPrefix);
  }

  public String getNamespaceForPrefix(String pPrefix, Node pContext) {
    return fNs.get(pPrefix);
  }

  public String getBaseIdentifier() {
    return null;
  }

  /**
   * False tells Xalan that this resolver does not resolve the null prefix.
   */
  public boolean handlesNullPrefixes() {
    return false;
  }
}
