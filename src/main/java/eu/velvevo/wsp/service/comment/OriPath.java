package eu.velvevo.wsp.service.comment;

import org.w3c.dom.Document;

/**
 * Wrapper de l'OriPath. L'OriPath trace à la fois un document et le commentaire dans ce document.<br>
 * Il a plusieurs éléments :<br>
 * <ul>
 * <li><code>refUri</code>, l'identifiant du document contenant le commentaire ;</li>
 * <li><code>relativePath</code> est composé d'index permettant de situer comment se rendre jusqu'au commentaire dans le dom ;</li>
 * <li><code>relativeCommentOrder</code>, l'index du commentaire par rapport aux autres commentaires situés <u>au même endroit dans le document</u>.</li>
 * </ul>
 * 
 *
 */
public class OriPath implements Comparable<OriPath> {
  
  /** refUri l'identifiant du document contenant le commentaire */
  protected String fRefUri;
  
  /**
   * relativePath, table d'index permettant de situer le commentaire par rapport à la racine, un index par niveau
   */
  protected int[] fRelativePath;

  /**
   * relativeCommentOrder, index du commentaire par rapport aux autres commentaires situés <u>au même endroit dans le document</u>
   */
  protected int fRelativeCommentOrder;
  
  public static int sNO_RELATIVE_COMMENT_ORDER = -1;
    
  protected Document fThisDocUpdatable;
  
  /**
   * Path stays null and order is 0, not -1, until the setters are used.
   */
  public OriPath() {
    fRefUri = null;
    fRelativePath = null;
    fRelativeCommentOrder = 0;
  }
  
  public OriPath(String pOriPath) throws Exception {
    // remove leading "@" if any
    if (pOriPath.startsWith("@")) {
      pOriPath = pOriPath.substring(1);
    }
    String[] vOriPathTable = pOriPath.split("@"); // "id@a/b@o"

    if (vOriPathTable.length < 2) {
      throw new Exception("Unable to parse OriPath");
    }
    // id
    fRefUri = vOriPathTable[0];

    // a/b
    String[] vRelativePath = vOriPathTable[1].split("/");
    fRelativePath = new int[vRelativePath.length];
    for (int i = 0; i < vRelativePath.length; i++) {
      fRelativePath[i] = Integer.parseInt(vRelativePath[i]);
    }

    // order ou -1
    if(vOriPathTable.length == 3) {
      fRelativeCommentOrder = Integer.parseInt(vOriPathTable[2]);
    }
    else {
      fRelativeCommentOrder = -1;
    }
  }

  @Override
  public String toString() {
    // The order is always written, -1 included, so "@doc@0/3@-1" parses back to the same values.
    String vResult = "@" + fRefUri + "@";
    for (int i = 0; i < fRelativePath.length; i++) {
      vResult += fRelativePath[i];
      if (i != fRelativePath.length - 1) {
        vResult += "/";
      }
    }
    vResult += "@" + fRelativeCommentOrder;
    return vResult;
  }

  /**
   * Results scale with what differs: 100 for the document, 10 for the path, 1 for the order. Of two
   * paths that agree on the shorter one's length, the shorter comes first.
   */
  @Override
  public int compareTo(OriPath pOriPath) {
    // identifiant différents, traite de commentaires dans des documents différents
    if(!fRefUri.equals(pOriPath.getRefUri())) {
      return fRefUri.compareTo(pOriPath.getRefUri()) > 0 ? 100 : -100;
    }
    
    // comparaison de la position dans le document
    for (int i = 0; i < fRelativePath.length && i < pOriPath.getRelativePath().length; i++) {
      if (fRelativePath[i] > pOriPath.getRelativePath()[i]) {
        return 10;
      }
      if (fRelativePath[i] < pOriPath.getRelativePath()[i]) {
        return -10;
      }
    }
    if (fRelativePath.length != pOriPath.getRelativePath().length) {
      return fRelativePath.length > pOriPath.getRelativePath().length ? 10 : -10;
    }

    if (fRelativeCommentOrder > pOriPath.getRelativeCommentOrder()) {
      return 1;
    }
    if (fRelativeCommentOrder < pOriPath.getRelativeCommentOrder()) {
      return -1;
    }
    return 0;
  }
  
  /**
   * Vérifie si oriPath voit son relativePath et/ou relativeCommentOrder mis à jour à la suite d'une action sur un commentaire
   * 
   * @param pOriPath qui vient d'être ajouté/supprimé, il y a besoin que la propriété refUri soit égale à this.refUri
   * @param pAction 1 pour ajout d'un commentaire, 2 pour suppression du commentaire, 3 pour déplacement
   * @return false si deux commentaires correspondent à la même entrée, true sinon
   */
  public boolean updatePath(int pAction, OriPath pOriPath) {
    // Acts only when this path is at least as deep as pOriPath; otherwise it returns true
    // unchanged. It walks the shared prefix and stops at the first differing level, unless that
    // level is pOriPath's last. Actions other than 1, 2 and 3 change nothing.
    boolean vSuccess = true;
    
    if(fRelativePath.length >= pOriPath.getRelativePath().length) {
      for(int i = 0; i < pOriPath.getRelativePath().length; i++) {
        if((i == pOriPath.getRelativePath().length - 1) || (fRelativePath[i] == pOriPath.getRelativePath()[i])){
          // on a atteint le niveau de branche ou l'on a un chemin égal où il faut agir
          // cas où une modification des index est nécessaire, cas où modification du comportement
          
          if(i == pOriPath.getRelativePath().length - 1 && fRelativePath[i] > pOriPath.getRelativePath()[i] && pOriPath.getRelativeCommentOrder() == sNO_RELATIVE_COMMENT_ORDER) {
            // ajout / suppression sur une branche
            switch(pAction) {
            case 1:
              fRelativePath[i]++;
              break;
            case 2:
              fRelativePath[i]--;
              break;
            case 3:
              // pas de modif, le path ne change pas
              break;
            }
          }
          
          if(i == pOriPath.getRelativePath().length - 1 && fRelativePath[i] == pOriPath.getRelativePath()[i]) {
            // ajout / suppression à la fin d'une branche qui existe déjà
            if(pOriPath.getRelativeCommentOrder() == sNO_RELATIVE_COMMENT_ORDER) {
              switch(pAction) {
              case 1:
                fRelativePath[i]++;
                break;
              case 2:
                vSuccess = false;
                break;
              case 3:
                vSuccess = false;
                break;
              }
            }
            // ajout / suppression sur une feuille qui existe déjà
            else if(fRelativePath.length == pOriPath.getRelativePath().length) {
              // Only a path of the same depth has its order in that thread. A lower order shifts
              // this order by one on add or remove. An equal order shifts on add and clashes
              // otherwise. A higher order leaves it as is.
              if(pOriPath.getRelativeCommentOrder() < fRelativeCommentOrder) {
                switch(pAction) {
                case 1:
                  fRelativeCommentOrder++;
                  break;
                case 2:
                  fRelativeCommentOrder--;
                  break;
                case 3:
                  // pas de modif, on est antérieur
                  break;
                }
              }
              else if(pOriPath.getRelativeCommentOrder() == fRelativeCommentOrder){
                switch(pAction) {
                case 1:
                  fRelativeCommentOrder++;
                  break;
                case 2:
                case 3:
                  // pas d'ajout, un autre chemin est déjà présent!
                  vSuccess = false;
                  break;
                }
              }
            }
          }
        }
        else {
          // pour cette entrée, pas de changement d'état, le sous-chemin ne concerne pas cette entrée
          break;
        }
      }
    }
    
    return vSuccess;
  }

  /**
   * Getters and setters
   */
  
  public String getRefUri() {
    return fRefUri;
  }
  
  public int getRelativeCommentOrder() {
    return fRelativeCommentOrder;
  }
  
  /**
   * Returns the stored array itself, which updatePath changes in place.
   */
  public int[] getRelativePath() {
    return fRelativePath;
  }
  
  public String getRelativePathAsString() {
    String vResult = "";
    for (int i = 0; i < fRelativePath.length; i++) {
      vResult += fRelativePath[i];
      if(i < fRelativePath.length - 1) {
        vResult += "/";
      }
    }
    return vResult;
  }
  
  public void setRefUri(String pRefUri) {
    this.fRefUri = pRefUri;
  }

  public void setRelativeCommentOrder(int pRelativeCommentOrder) {
    this.fRelativeCommentOrder = pRelativeCommentOrder;
  }
  
  public void setRelativePath(int[] pRelativePath) {
    this.fRelativePath = pRelativePath;
  }
  
}
