package eu.velvevo.commons.util.xml;

import org.xml.sax.ContentHandler;

/**
 * SAX handler that can be given a fragment (a subtree) of a larger document.
 */
public interface IFragmentSaxHandler extends ContentHandler {
}
