package com.velvevo.src.fs.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.relocate.IRelocateAsRootAspect;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Permet de parcourir, lire et écrire des morceaux en utilisant la librairie standard.
 * Complète les fonctionnalités de la classe {@link FsMiniSrcContent} pour construire
 * des ISrcNode à partir du parcours de cette source.
 * <br/>
 * <br>
 * Remarque : La méthode {@link #xGetLastModifWithChilds(File, long)} tient compte des fichiers svn, si vous voulez ne pas en tenir compte, vous devez la surcharger.
 */

public class FsMiniSrcNode extends FsMiniSrcContentCheckCase implements ISrcNode, IRelocateAsRootAspect {

   /**
    * La racine de cet arbre.
    */
   protected File fFileRoot = null;


   protected FsMiniSrcNode(String pCanonicalPath) {
      super(pCanonicalPath);
   }


   protected FsMiniSrcNode(File pParent, String pPath) {
      super(pParent, pPath);
   }


   @Override
   public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
      if (pDefinition == IRelocateAsRootAspect.TYPE) {
         return this;
      } else {
         return super.getAspect(pDefinition);
      }
   }


   /**
    * Initialise le nœud avec son URI (mais on assume que le décodage a déjà été fait).
    * Remarque : Ré-utilise les variables { uri, fileRoot }
    */
   protected FsMiniSrcNode initNode(String pLogicalUri, File pPhysicalFileRoot) {
      // Returns this so that construction and initialisation chain in one expression.
      fUri = pLogicalUri;
      fFileRoot = pPhysicalFileRoot;
      return this;
   }


   /**
    * Every child, lookup and relocated node is created through this method, so overriding it
    * changes the type of all nodes produced from this one.
    */
   protected FsMiniSrcNode newNode(File pParent, String pPhysicalPath) {
      return new FsMiniSrcNode(pParent, pPhysicalPath);
   }


   protected FsMiniSrcContent newContent(File pParent, String pPhysicalPath) {
      return isCheckCase() ? new FsMiniSrcContentCheckCase(pParent, pPhysicalPath) : new FsMiniSrcContent(pParent, pPhysicalPath);
   }


   /**
    * Création d'un nœud enfant.
    */
   @Override
   public ISrcNode findNodeChild(String pChildName) throws Exception {
      // The child URI is the parent URI plus "/" plus the name, e.g. "a/b" gives "a/b/c". The file
      // is resolved relative to this node.
      String vUri = this.fUri + "/" + pChildName;
      return this.newNode(this, pChildName).initNode(vUri, this.fFileRoot);
   }


   /**
    * Création d'un nœud depuis le root de cette source.
    * Remarque : L'uri est la même que le chemin.
    */
   @Override
   public ISrcNode findNodeByUri(String pUri) throws Exception {
      // On suppose que le décodage a déjà été fait => pUri est un physicalPath
      return this.newNode(this.fFileRoot, pUri).initNode(pUri, this.fFileRoot);
   }


   @Override
   public String getSrcName() {
      return this.getContentName();
   }


   @Override
   public String getSrcUri() {
      return this.fUri;
   }


   /**
    * Création des nœuds fils.
    */
   @Override
   public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
      // null means this is not a readable folder. No children gives the shared immutable empty
      // list, and pListToAppend is then neither filled nor returned.
      String[] vFiles = this.list();
      if (vFiles == null) {
         return null;
      } else if (vFiles.length == 0) {
         return Collections.emptyList();
      }

      if (pListToAppend == null) {
         pListToAppend = new ArrayList<ISrcNode>(vFiles.length);
      }

      // The parent prefix is written once and the builder is cut back to it after each name. The
      // extra 65 leaves room for a name without regrowing.
      StringBuilder vSb = new StringBuilder(this.fUri.length() + 65);
      vSb.append(this.fUri);
      vSb.append('/');
      final int vOffsetParent = vSb.length();
      for (String vName : vFiles) {
         vSb.append(vName);
         pListToAppend.add(this.newNode(this, vName).initNode(vSb.toString(), this.fFileRoot));
         vSb.setLength(vOffsetParent);
      }
      return pListToAppend;
   }


   /**
    * Création d'un contenu, remarque l'uri est la même que le chemin.
    */
   @Override
   public ISrcContent findContentByUri(String pUri) throws Exception {
      // The URI is used directly as a physical path under the root.
      return this.newContent(this.fFileRoot, pUri);
   }


   @Override
   public ISrcNode relocateAsRoot() throws Exception {
      // création du nouveau nœud
      File vFileRoot = new File(this.getPath());
      // The relocated root has the empty URI, so its children get URIs starting with "/", e.g. ""
      // gives "/c".
      return this.newNode(vFileRoot, "").initNode("", vFileRoot);
   }
}
