package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Permet de manipuler un fichier en fonction de son OriPath.
 * 
 * @see OriPath
 *
 */
public class OriPathWrapper {
  
  /** Chemin d'accés au commentaire dans un document */
  protected OriPath fOripath;
  /** Vers le nœud représenté par l'oripath */
  protected Node fThisNode;
  /** Document par défaut */
  protected Document fThisDoc;
  
  /**
   * Construit un wrapper pour le oripath donné sur le document représenté par l'identifiant donné
   * 
   * @throws Exception si le workspace est nul, ou si le document ne peut être obtenu
   */
  public OriPathWrapper(OriPath pOriPath, IHWorkspace pWorkspace) throws Exception {
    fOripath = pOriPath;
    if(pWorkspace == null) {
      throw new Exception("Unable to get Document : workspace unlocatable");
    }
    ISrcNode vRootWsp = pWorkspace.findNodeByUri("");
    // retrouve le document à partir de l'oripath
    Document vDoc = (SrcFeatureCachedObjects.getDom(SrcFeatureIds.findNodeByRefUri(vRootWsp, fOripath.getRefUri()), true));
    // Edits go to a deep copy, leaving the cached DOM unchanged. getDocument returns the edited
    // copy.
    fThisDoc = (Document) vDoc.cloneNode(true);
  }
  
  /**
   * Update le contenu du commentaire vers le nouveau contenu.
   * 
   * @param pComment Nouveau contenu.
   * @return le nœud qui a été modifié.
   * @throws Exception si un problème ne permet pas d'atteindre le nœud indiqué par le oripath.
   */
  public Node updateComment(String pComment) throws Exception {
    Comment vNewNode = fThisDoc.createComment(pComment);
    // replace the node
    this.getComment().getParentNode().insertBefore(vNewNode, fThisNode);
    this.getComment().getParentNode().removeChild(fThisNode);
    fThisNode = vNewNode;
    return fThisNode;
  }
  
  /**
   * Ajoute un commentaire avant le nœud indiqué par l'oripath du wrapper.
   * 
   * @param pComment Contenu du commentaire ajouté.
   * @return le nouveau commentaire.
   * @throws Exception si un problème ne permet pas d'atteindre le nœud indiqué par le oripath.
   */
  public Node insertComment(String pComment) throws Exception {
    if(fThisNode == null) {
      trackNode();
    }
    Comment vNewNode = fThisDoc.createComment(pComment);
    // The new comment takes the target's index and becomes the node this wrapper works on.
    fThisNode.getParentNode().insertBefore(vNewNode, fThisNode);
    
    // met à jour le nœud à partir duquel on travaille
    fThisNode = vNewNode;
    return fThisNode;
  }
  
  /**
   * Ajoute un commentaire après le nœud indiqué par l'oripath du wrapper.
   * 
   * @param pComment Contenu du commentaire ajouté.
   * @return le nouveau commentaire.
   * @see #getDocument() si l'on veut ajouter le document au document source
   * @throws Exception si un problème ne permet pas d'atteindre le nœud indiqué par le oripath.
   */
  public Node insertCommentAfter(String pComment) throws Exception {
    if(fThisNode == null) {
      trackNode();
    }
    Comment vNewNode = fThisDoc.createComment(pComment);
    if(fThisNode.getNextSibling() != null) {
      fThisNode.getParentNode().insertBefore(vNewNode, fThisNode.getNextSibling());
    }
    else {
      // With no next sibling there is no reference node for insertBefore, so the comment is
      // appended.
      fThisNode.getParentNode().appendChild(vNewNode);
    }
    
    // met à jour le nœud à partir duquel on travaille
    fThisNode = vNewNode;
    
    // mise à jour du relativePath
    fOripath.setRelativePath(rebuildRelativePath());
    return fThisNode;
  }
  
  /**
   * Supprime le nœud indiqué par l'oripath du wrapper
   * 
   * @return le nœud qui viens d'être supprimé.
   * @throws Exception si un problème ne permet pas d'atteindre le nœud indiqué par le oripath.
   */
  public Node removeNode() throws Exception {
    if(fThisNode == null) {
      trackNode();
    }
    fThisNode.getParentNode().removeChild(fThisNode);
    Node vTempNode = fThisNode;
    // Cleared so the next operation resolves the path again.
    fThisNode = null;
    return vTempNode;
  }
  
  /**
   * Retourne le commentaire associé à l'oripath. S'assure qu'il peut être casté en commentaire.
   * 
   * @throws Exception si un problème ne permet pas d'atteindre le nœud indiqué par le oripath.
   */
  public Comment getComment() throws Exception {
    // Strict lookup from the document node. Each index picks a child by position among all child
    // nodes, text included. An index out of range, or a non-comment target, throws. The node found
    // is kept for later calls.
    if(fThisNode == null) {
      Node vTargetNode = fThisDoc;
      for(int i = 0; i < fOripath.getRelativePath().length; i++) {
        if(!vTargetNode.hasChildNodes()) {
          // fin de la récursion, le nœud n'est pas trouvable alors que le relativePath n'est pas nul
          throw new Exception("Unable to find a comment node with this oripath : " + this);
        }
        
        if(vTargetNode.getChildNodes().getLength() <= fOripath.getRelativePath()[i]) {
          // fin de la récursion, le nœud n'est pas trouvable alors que le relativePath n'est pas nul
          throw new Exception("Unable to find a comment node with this oripath : " + this);
        }
        else {
          vTargetNode = vTargetNode.getChildNodes().item(fOripath.getRelativePath()[i]);
        }
      }
      fThisNode = vTargetNode;
    }
    
    if(fThisNode.getNodeType() == Node.COMMENT_NODE) {
      return (Comment)fThisNode;
    }
    else {
      throw new Exception("Unable to find a comment node with this oripath : " + this);
    }
  }
  
  
  public Document getDocument() throws Exception {
    return fThisDoc;
  }
  
  protected Node lastNonTextChild(NodeList pChildNodes) {
    return lastNonTextChild(pChildNodes, pChildNodes.getLength() - 1);
  }
  
  /**
   * Depth-first search for fThisNode. It returns child indexes from the start node down, or null
   * when fThisNode is outside this subtree. The incoming list is never read. Example: the second
   * child of the start node's fourth child gives [0,3,1].
   */
  protected List<Integer> recursiveNodeSearch(List<Integer> pCurrentList, int pNodeIndex, Node pCurrentNode) {
    if(pCurrentNode.equals(fThisNode)) {
      pCurrentList = new ArrayList<Integer>();
      pCurrentList.add(pNodeIndex);
      return pCurrentList;
    }
    for(int i = 0; i < pCurrentNode.getChildNodes().getLength(); i++) {
      pCurrentList = recursiveNodeSearch(pCurrentList, i, pCurrentNode.getChildNodes().item(i));
      if(pCurrentList != null) {
        // l'index du parent précède ceux de ses descendants
        pCurrentList.add(0, pNodeIndex);
        return pCurrentList;
      }
    }
    return null;
  }
  
  /**
   * Lenient lookup used before inserting. Where the path runs past the tree, it settles on a
   * nearby node instead of throwing. No children at level 0 gives the document's first child.
   * Deeper, it gives the last non-text sibling at or before the previous index. An index past the
   * children gives the last non-text child. The oripath then takes the path of the node found.
   */
  protected Node trackNode() throws Exception {
    if(fThisNode == null) {
      Node vTargetNode = fThisDoc;
      for(int i = 0; i < fOripath.getRelativePath().length; i++) {
        if(!vTargetNode.hasChildNodes()) {
          if(i == 0) {
            fThisNode = fThisDoc.getFirstChild();
          }
          else {
            fThisNode = lastNonTextChild(vTargetNode.getParentNode().getChildNodes(), fOripath.getRelativePath()[i - 1]);
          }
          break;
        }
        if(vTargetNode.getChildNodes().getLength() <= fOripath.getRelativePath()[i]) {
          fThisNode = lastNonTextChild(vTargetNode.getChildNodes());
          break;
        }
        else {
          vTargetNode = vTargetNode.getChildNodes().item(fOripath.getRelativePath()[i]);
          if(i == fOripath.getRelativePath().length - 1) {
            // fin du parcours, le nœud cible a été trouvé
            fThisNode = vTargetNode;
          }
        }
      }
      
      fOripath.setRelativePath(this.rebuildRelativePath());
    }
    return fThisNode;
  }
  
  /**
   * The start index is clamped to the last child. The scan skips only text nodes, so comments and
   * elements qualify. When every node is text, their parent is returned. Callers only pass
   * non-empty lists.
   */
  protected Node lastNonTextChild(NodeList pChildNodes, int pIndexToBegin) {
    if(pIndexToBegin >= pChildNodes.getLength()) {
      pIndexToBegin = pChildNodes.getLength() - 1;
    }
    for(int i = pIndexToBegin; i >= 0; i--) {
      if(pChildNodes.item(i).getNodeType() != Node.TEXT_NODE) {
        return pChildNodes.item(i);
      }
    }
    
    // cas où la chaine ne contient que des nœuds textes
    return pChildNodes.item(0).getParentNode();
  }
  
  protected int[] rebuildRelativePath() {
    // The search starts at the document, whose own index is then dropped.
    List<Integer> vRelativePath = recursiveNodeSearch(null, 0, fThisDoc);
    vRelativePath.remove(0);
    int[] vNewRelativePath = new int[vRelativePath.size()];
    for(int i = 0; i < vRelativePath.size(); i++) {
      vNewRelativePath[i] = vRelativePath.get(i);
    }
    return vNewRelativePath;
  }
}
