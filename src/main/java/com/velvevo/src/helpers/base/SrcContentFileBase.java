package com.velvevo.src.helpers.base;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/** <b>Classe de base d'un contenu correspondant à une feuille.</b>
 * <br><p/>
 * La classe fournit l'implémentation par défaut pour les feuilles, sans écriture.
 * <br><p/>
 * Ce sont les méthodes suivantes :
 * <br> -> {@link #createAsFile()} et {@link #createAsFolder()} -> elles renvoient false
 * <br> -> {@link #newOutputStream(boolean)} -> elle renvoie null
 * <br> -> {@link #removeSrc()} -> elle renvoie false.
 * <br/>
 * <br> -> {@link #listChildrenNames(List, int)} -> renvoie la liste fournie ou une liste vide
 * <br> -> {@link #getTreeLastModif()} -> renvoie -1
 * <br> -> {@link #getContentStatus()} -> renvoie 1 (fichier)
 */
public abstract class SrcContentFileBase extends SrcContentBase {

   /**
    * A leaf has no children: the caller's list comes back untouched, or an immutable empty list if
    * none was given.
    */
   @Override
   public List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
      return pListToAppend != null ? pListToAppend : Collections.EMPTY_LIST;
   }
   
   @Override
   public long getTreeLastModif() throws Exception {
      // Through SrcContentBase.getLastModif this also makes getLastModif return -1 unless a
      // subclass overrides it.
      return -1;
   }
   
   
   @Override
   public int getContentStatus() throws Exception {
      // 1 is the file status code, the same value FsMiniSrcContent returns for a file.
      return CONTENTSTATUS_EXIST;
   }
   
   @Override
   public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
      return null;
   }
   
   @Override
   public boolean createAsFile() throws Exception {
      return false;
   }
   
   @Override
   public boolean createAsFolder() throws Exception {
      return false;
   }
   
   @Override
   public boolean removeSrc() throws Exception {
      return false;
   }

   
}
