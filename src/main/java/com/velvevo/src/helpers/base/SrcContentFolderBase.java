package com.velvevo.src.helpers.base;

import java.io.InputStream;
import java.io.OutputStream;

/** <b>Classe de base d'un contenu correspondant à une branche.</b>
 * <br><p/>
 * La classe fournit l'implémentation par défaut pour les branches, sans écriture.
 * <br><p/>
 * Ce sont les méthodes suivantes :
 * <br> -> {@link #createAsFile()} et {@link #createAsFolder()} -> elles renvoient false
 * <br> -> {@link #newOutputStream(boolean)} -> elle renvoie null
 * <br> -> {@link #removeSrc()} -> elle renvoie false.
 * <br/>
 * <br> -> {@link #getTreeLastModif()} -> renvoie -1
 * <br> -> {@link #getContentStatus()} -> renvoie 2 (dossier)
 * <br> -> {@link #getContentSize()} renvoie toujours 0
 * <br> -> {@link #newInputStream(boolean)} renvoie null car les dossiers n'ont jamais de flux
 */
public abstract class SrcContentFolderBase extends SrcContentBase {

   @Override
   public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
      return null;
   }
   
   @Override
   public long getTreeLastModif() throws Exception {
      // Through SrcContentBase.getLastModif this also makes getLastModif return -1 unless a
      // subclass overrides it.
      return -1;
   }
   
   @Override
   public long getContentSize() throws Exception {
      return 0;
   }
   
   @Override
   public int getContentStatus() throws Exception {
      // 2 is the folder status code, the same value FsMiniSrcContent returns for a folder.
      return CONTENTSTATUS_EXIST_NOCONTENT;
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
