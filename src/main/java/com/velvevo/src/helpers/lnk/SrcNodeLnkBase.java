package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.AspectNotFoundException;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.ids.IFindContentByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.paths.IPathResolverAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.relocate.IRelocateAsRootAspect;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.base.SrcNodeBase;

import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of a link tree: its uri is built from its parent's uri and its own name, and must be
 * rebuilt whenever either changes.
 */
public abstract class SrcNodeLnkBase extends SrcNodeBase implements ISrcNodeLnk, IPathResolverAspect, IRelocateAsRootAspect, Cloneable{

  protected ISrcNodeLnk fParent = null;
  protected String fName = null;

  public SrcNodeLnkBase(){
    // fParent is still null here, so every new node starts with uri "".
    xBuildUri();
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
    if(pDefinition == IPathResolverAspect.TYPE) return (T)this;
    if(pDefinition == IRelocateAsRootAspect.TYPE) return (T)this;
    return super.getAspect(pDefinition);
  }

  //***************************************************************

  /** Implémente le parcours d'un nom de source selon son chemin relatif. Le mécanisme de parcours est analogue à l'URL :
   *   - les séparateurs sont le caractère '/'
   *   - si un nœud a pour nom '.', lors du parcours on reste sur ce nœud.
   *   - si un nœud a pour nom '..', lors du parcours on remonte d'un niveau
   *   - Les noms vides sont ignorés et restent sur le nœud d'avant
   * <br>Exemple : path = "fichierA.xml" aura pour résultat "srcFichierA.xml" ;
   * <br>             path = "H1" aura pour résultat "srcH1" ;
   * <br>             path = "../H1/css/./../../H2/css/blah.css" aura pour résultat "srcBlah.css".
   */
  @Override
  public ISrcNodeLnk findNodeLnk(String pPath, int pOffset) throws Exception {
    // Worked example: "a/b" at offset 0 reads "a", resolves that child, then recurses at offset 2
    // to read "b". A trailing '/' ends the walk on the last named node.
    ISrcNodeLnk vResult = this;
    int vEnd = pOffset;
    while(vEnd < pPath.length() && pPath.charAt(vEnd) != '/') vEnd++;
    int vLen = vEnd - pOffset;
    if(vLen == 0){
      // Nom vide : on reste sur ce nœud.
    } else if(vLen == 1 && pPath.charAt(pOffset) == '.'){
      // KEEP THIS NODE
    } else if(vLen == 2 && pPath.charAt(pOffset) == '.' && pPath.charAt(pOffset + 1) == '.'){
      // At a root this gives null, which ends as NULL below.
      vResult = getNodeLnkParent();
    } else {
      String vChildName = pPath.substring(pOffset, vEnd);
      vResult = findChild(vChildName);
    }
    vEnd++;
    if(vResult != null && vEnd < pPath.length())
      vResult = vResult.findNodeLnk(pPath, vEnd);
    // Never returns null: any unresolved step yields the shared NULL node.
    return (vResult == null) ? ISrcNodeLnk.NULL : vResult;
  }

  protected abstract ISrcNodeLnk findChild(String pChildName) throws Exception;

  protected ISrcNodeLnk findNodeLnkByPath(String pPath, boolean pFromFile) throws Exception {
    if(pPath == null)
      return this;
    // An empty path is read as the absolute root path "/".
    if(pPath.length() == 0)
      pPath = "/";
    else if(SrcFeaturePaths.isPathId(pPath)) {
      ISrcNodeLnk vNode = this;
      IFindUriByIdAspect vAspect = null;
      // The id resolver is searched from this node up through its ancestors; the nearest one wins.
      while(vNode != null && vAspect == null){
        vAspect = vNode.getAspect(IFindUriByIdAspect.TYPE);
        vNode = vNode.getNodeLnkParent();
      }
      if(vAspect == null){
        throw new AspectNotFoundException(IFindContentByIdAspect.class.getName());
      }
      pPath = vAspect.findUriById(pPath);
    }
    ISrcNodeLnk vResult = this;
    if(pPath.charAt(0) == '/'){
      ISrcNodeLnk vParent = vResult.getNodeLnkParent();
      // Climbs until an ancestor's uri prefixes the path, then resolves the rest from there.
      // Example: from "/a/b", path "/a/c" stops at "/a" and resolves "c" from offset 3.
      while(vParent != null && !SrcFeatureUris.isAncestorOrSameUri(vResult.getSrcUri(), pPath)){
        vResult = vParent;
        vParent = vResult.getNodeLnkParent();
      }
      // Reached the root, whose uri is "": the path is read from just after its leading '/'.
      if(vParent == null){
        vResult = vResult.findNodeLnk(pPath, 1); // 1 = offset pour sauter le '/'
      } else {
        vResult = vResult.findNodeLnk(pPath, vResult.getSrcUri().length() + 1); // +1 = offset pour sauter le '/'
      }
    } else if(pFromFile){
      // From a file, relative paths start at the parent, as for a link inside a document.
      vResult = getNodeLnkParent().findNodeLnk(pPath, 0);
    } else {
      vResult = findNodeLnk(pPath, 0);
    }
    return vResult;
  }

  @Override
  public ISrcNodeLnk getNodeLnkParent() {
    return fParent;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    // Children whose lookup returns null are skipped.
    List vList = listChildrenNames(null, 0);
    if (vList != null) {
      if (pListToAppend == null)
        pListToAppend = new ArrayList<>(vList.size());
      for (int i = 0; i < vList.size(); i++) {
        String vChildName = (String) vList.get(i);
        ISrcNodeLnk vSource = findChild(vChildName);
        if (vSource != null)
          pListToAppend.add(vSource);
      }
      return pListToAppend;
    }
    return null;
  }

  /** Nom original du contenu.<br>
   * Peut éventuellement être outrepassé par le nom "fName"
   * */
  protected abstract String getOriginalContentName();

  @Override
  public final String getContentName() {
    // An overridden name takes priority over the original name.
    return fName != null ? fName : getOriginalContentName();
  }

  @Override
  public ISrcNodeLnk overideContentName(String pName) {
    fName = pName;
    // The name is part of the uri, so it is rebuilt here.
    xBuildUri();
    return this;
  }

  @Override
  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) throws Exception {
    fParent = pParent;
    // The parent's uri prefixes this one, so it is rebuilt here.
    xBuildUri();
    return this;
  }

  protected void xBuildUri() {
    if(fParent != null){
      String vParentUri = fParent.getSrcUri();
      String vName = getContentName();
      // Example: under the root "" the name "a" gives "/a"; under "/a", "b" gives "/a/b".
      fUri = new StringBuilder(vParentUri.length() + 1 + vName.length()).append(vParentUri).append('/').append(vName).toString();
    }else
      fUri =  "";
    // A root uri is always "" and a child uri is always "/" plus non-empty segments, so "//..."
    // and "/" are rejected.
    if(fUri.startsWith("//"))
      throw new ScException("fUri::::"+fUri);
    if (fUri.equals("/"))
      throw new ScException("fUri::::"+fUri);
  }

  //***************************************************************


  @Override
  public ISrcNode findNodeByPath(String pPath, boolean pFromFile) throws Exception {
    return findNodeLnkByPath(pPath, pFromFile);
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) throws Exception {
    return findChild(pChildName);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    assert pUri != null;
    if(pUri == null) return ISrcNode.NULL;
    return findNodeByPath(pUri, false);
  }

  @Override
  public ISrcContent findContentByPath(String pPath, boolean pFromFile) throws Exception {
    return findNodeLnkByPath(pPath, pFromFile);
  }

  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    assert pUri != null;
    if(pUri == null) return ISrcContent.NULL;
    return findContentByPath(pUri, false);
  }

  @Override
  public ISrcNode relocateAsRoot() throws Exception {
    //RQ : cette méthode n'est pas une factory, c'est plutot un duplicate relocalisé à la racine.
    ISrcNodeLnk vRes = (ISrcNodeLnk)clone();
    // Detaches the copy only; the copy's uri becomes "".
    vRes.setNodeLnkParent(null);
    return vRes;
  }

  @Override
  public String toString(){
    return "<srcNodeLnk uri=\""+getSrcUri()+ "\"/>";
  }
}
