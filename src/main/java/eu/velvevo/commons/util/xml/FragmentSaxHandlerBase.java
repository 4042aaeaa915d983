package eu.velvevo.commons.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX loaders of an XML fragment. Each element goes to xStartElement; the subtree of an element
 * for which it returns false goes to the sub handler set meanwhile by setSubHandler, or is skipped.
 */
public abstract class FragmentSaxHandlerBase extends DefaultHandler implements IFragmentSaxHandler {

  /** Depth of the current element in the fragment, 1 for its top elements. */
  protected int fDepth;

  /** Depth in the subtree skipped or given to fSubHandler, 0 outside. */
  protected int fSubDepth;

  protected IFragmentSaxHandler fSubHandler;

  /** True if the current element is a top element of the fragment. */
  public boolean isRootElt() {
    return fDepth == 1;
  }

  /** Handler of the children of the element being started (call from xStartElement, which returns false). */
  public void setSubHandler(IFragmentSaxHandler pHandler) {
    fSubHandler = pHandler;
  }

  /** Returns false to hand the element's subtree to the sub handler, or to skip it. */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false;
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    if (fSubDepth > 0) {
      fSubDepth++;
      if (fSubHandler != null) fSubHandler.startElement(pUri, pLocalName, pQName, pAttributes);
      return;
    }
    fDepth++;
    fSubHandler = null;
    try {
      if (!xStartElement(pUri, pLocalName, pQName, pAttributes)) {
        fSubDepth = 1;
        fDepth--;
      }
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    if (fSubDepth == 0) {
      fDepth--;
    } else if (--fSubDepth > 0 && fSubHandler != null) {
      fSubHandler.endElement(pUri, pLocalName, pQName);
    }
  }
}
