/*
 * Builds a CommentThread from SAX events. The first namespaced comment element opens the thread
 * and reads its closed flag, each later comment element starts a ScComment, and character data
 * fills that comment. Both fields are shared across callbacks, so one instance serves one parse,
 * after which getCommentThread returns the thread, or null if none was seen.
 */
package eu.velvevo.wsp.service.comment;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler SAX pour permettre le parcours d'un fichier et la récupération d'un {@link CommentThread}
 *
 */
public class CommentSaxHandler extends DefaultHandler {
  
  /**
   * Stays null until the thread element opens; characters ignores text until both fields are set.
   */
  protected CommentThread fCurrentCommentThread = null;
  
  protected ScComment fCurrentComment = null;
  
  public static String sCommentNamespace = "velvevo.eu:comment:1.0";
  
  public static String sCommentTagName = "comment";
  
  public static String sCommentCreationTimeAttributeName = "creationTime";
  
  public static String sCommentUserAttributeName = "user";
  
  public static String sCommentCheckAttributeName = "threadClosed";
  
  public CommentSaxHandler() {
    super();
  }

  public CommentThread getCommentThread() {
    return fCurrentCommentThread;
  }
  
  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    if (pUri.equals(sCommentNamespace) && pLocalName.equals(sCommentTagName) && fCurrentCommentThread == null) {
      fCurrentCommentThread = new CommentThread();
      // A missing attribute gives null, which parseBoolean reads as false, so the thread counts as
      // open.
      fCurrentCommentThread.setChecked(Boolean.parseBoolean(pAttributes.getValue(sCommentCheckAttributeName)));
    } else if (pLocalName.equals(sCommentTagName)) {
      fCurrentComment = new ScComment(pAttributes.getValue(sCommentUserAttributeName), pAttributes.getValue(sCommentCreationTimeAttributeName));
    }
  }
  
  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    if (!pUri.equals(sCommentNamespace) && pLocalName.equals(sCommentTagName)) {
      fCurrentComment = null;
    }
  }
  
  /**
   * SAX may split one text run over several calls. The first chunk adds the comment to the thread,
   * and later chunks append because it is still the last element, checked by identity. Example:
   * "ab" then "c" gives one comment "abc".
   */
  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    if (fCurrentComment != null && fCurrentCommentThread != null) {
      String vText = new String(pCh, pStart, pLength);
      if (!fCurrentCommentThread.isEmpty() && fCurrentCommentThread.get(fCurrentCommentThread.size() - 1) == fCurrentComment) {
        fCurrentComment.setContent(fCurrentComment.getContent() + vText);
      } else {
        fCurrentComment.setContent(vText);
        fCurrentCommentThread.add(fCurrentComment);
      }
    }
  }
  
  

}
