package eu.velvevo.wsp.service.comment;

import eu.velvevo.commons.syntax.json.JsonSerializer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Wrapper encapsulant la liste de commentaires qui sera enregistrée dans un fichier (ou sérialisée en JSON pour être envoyé au client). <br>
 * Plusieurs informations sont associées : <br>
 * <ul>
 * <li>OriPath est le chemin d'accès au thread seul identifiant de ce qui est associé au thread ;</li>
 * <li>checked est le statut du thread, permet de savoir s'il est marqué résolu (donc à ne pas afficher) ;</li>
 * <li>statut permet de savoir si le thread a été synchronisé entre le client et le serveur ou s'il s'agit d'un ajout ou d'une suppression (ce qui permet
 * de réaliser la bonne modification dans le fichier, les autres permettent d'ignorer simplement le thread) ;</li>
 * <li>comments est la liste des différents commentaires associés au thread</li>
 * </ul>
 * 
 *
 */
public class CommentThread extends ArrayList<ScComment> {
  
  /**
   * Status is sent to the client under the "sync" key.
   */
  public static char sSTATUT_LIST = '=';
  
  public static char sSTATUT_ADD = '+';
  
  public static char sSTATUT_REMOVE = '-';
  
  public static char sSTATUT_UPDATE = '~';
  
  /** origine du commentaire, encodage de @thisNodeUri@relativePath + @relativeOrder */
  protected String fOriPath;
  
  protected boolean fChecked;
  
  protected char fStatut;
  
  public CommentThread() {
    fStatut = sSTATUT_LIST;
  }
  
  /**
   * Unlike the no-argument constructor, this leaves the status at the char default until setStatut
   * is called.
   */
  public CommentThread(String pOriPath) {
    this.fOriPath = pOriPath;
    this.fChecked = false;
  }
  
  public void setOriPath(String pOriPath) {
    fOriPath = pOriPath;
  }
  
  public String getOriPath() {
    return fOriPath;
  }
  
  public void setChecked(boolean pChecked) {
    fChecked = pChecked;
  }
  
  public boolean getChecked() {
    return fChecked;
  }
  
  /**
   * Keys are written as sync, oriPath, threadClosed, then the comments in list order.
   */
  public void toJson(JsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("sync");
    pJson.val(fStatut);
    pJson.key("oriPath");
    pJson.valString(fOriPath);
    pJson.key("threadClosed");
    pJson.valBoolean(fChecked);
    pJson.key("comments");
    pJson.startArray();
    Iterator<ScComment> vIterator = this.iterator();
    while (vIterator.hasNext()) {
      vIterator.next().toJson(pJson);
    }
    pJson.endArray();
    pJson.endObject();
  }
  
  /**
   * The namespace and threadClosed attribute are what CommentSaxHandler reads back. A boolean
   * concatenates as "true" or "false", which Boolean.parseBoolean accepts. Only closure state and
   * comments are written; oriPath and status stay out of the file.
   */
  public String toXml() {
    String vReturn = "<comment xmlns=\"velvevo.eu:comment:1.0\" type=\"thread\" threadClosed=\"" + fChecked + "\">";
    for (ScComment vComment : this) {
      vReturn += vComment.toXml();
    }
    vReturn += "</comment>";
    return vReturn;
  }
  
  public void setStatut(char pStatut) {
    fStatut = pStatut;
  }
  
}
