package eu.velvevo.wsp.service.comment;

import eu.velvevo.commons.syntax.json.JsonSerializer;

/**
 * Wrapper encapsulant un commentaire d'un fichier disque. Contient les informations du commentaire :<br>
 * <ul>
 * <li>user : Pseudonyme de la personne à l'origine du commentaire. Peut être nul ;</li>
 * <li>creationTime : Date de création du commentaire. Peut être nulle ;</li>
 * <li>content : Texte encapsulé dans la balise de commentaire {@code <comment>}.</li>
 * </ul>
 * 
 *
 */
public class ScComment {

  /**
   * User, encodage de l'utilisateur associé à cette modification
   */
  protected String fUser;

  /**
   * Propriété d'identification de la date de création de ce commentaire
   */
  protected String fCreationTime;

  /**
   * Commentaire
   */
  protected String fContent;

  /**
   * Différents constructeurs, par défaut crée un commentaire vide
   */
  public ScComment(String pUser, String pCreationTime, String pContent) {
    fUser = pUser;
    // An empty user is stored as null, so "" and null are one state. setUser applies the same
    // rule; the other fields are kept as given.
    if("".equals(fUser)) {
      fUser = null;
    }
    fCreationTime = pCreationTime;
    fContent = pContent;
  }

  /**
   * Content starts null and CommentSaxHandler fills it from the element text.
   */
  public ScComment(String pUser, String pCreationTime) {
    fUser = pUser;
    if("".equals(fUser)) {
      fUser = null;
    }
    fCreationTime = pCreationTime;
    fContent = null;
  }

  public ScComment() {
    fUser = null;
    fCreationTime = null;
    fContent = null;
  }

  /**
   * Getters and setters
   */

  public String getUser() {
    return fUser;
  }

  public void setUser(String pUser) {
    fUser = pUser;
    if("".equals(fUser)) {
      fUser = null;
    }
  }

  public String getCreationTime() {
    return fCreationTime;
  }

  public void setCreateTime(String pCreationTime) {
    fCreationTime = pCreationTime;
  }

  public String getContent() {
    return fContent;
  }

  public void setContent(String pContent) {
    fContent = pContent;
  }
  
  public String toXml() {
    // Null fields go through String.valueOf and are written as the text "null". CommentSaxHandler
    // reads that back as text, not as null. Content is element text, not an XML comment node.
    return "<comment user=\"" + escapeXml(fUser) + "\" creationTime=\"" + escapeXml(fCreationTime) + "\">" + escapeXml(fContent) + "</comment>";
  }
  
  /**
   * Escapes the five predefined XML entities, enough for double-quoted attributes and element
   * text. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeXml(String pValue) {
    String vValue = String.valueOf(pValue);
    StringBuilder vBuilder = new StringBuilder(vValue.length());
    for (int i = 0; i < vValue.length(); i++) {
      char vChar = vValue.charAt(i);
      switch (vChar) {
      case '&':
        vBuilder.append("&amp;");
        break;
      case '<':
        vBuilder.append("&lt;");
        break;
      case '>':
        vBuilder.append("&gt;");
        break;
      case '"':
        vBuilder.append("&quot;");
        break;
      case '\'':
        vBuilder.append("&apos;");
        break;
      default:
        vBuilder.append(vChar);
      }
    }
    return vBuilder.toString();
  }
  
  public void toJson(JsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("user");
    pJson.valString(fUser);
    pJson.key("creationTime");
    pJson.valString(fCreationTime);
    pJson.key("content");
    pJson.valString(fContent);
    pJson.endObject();
  }
  
}
