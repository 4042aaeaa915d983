package com.velvevo.src.fs.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;
import com.velvevo.src.feature.streams.IStreamsAspect;

import eu.velvevo.commons.log.LogMgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Permet de parcourir, lire et écrire des morceaux en utilisant la librairie standard.
 * Sauf pour la méthode {@link #xGetLastModifWithChilds(File, long)} qui tient compte des fichiers svn.
 */

public class FsMiniSrcContent extends File implements ISrcContent, IAccessRightsAspect, IStreamsAspect, IRefreshAspect, IFieldsProviderAspect {


   /**
    * The path is passed to File unchanged; no canonicalisation happens here.
    */
   protected FsMiniSrcContent(String pCanonicalPath) {
      super(pCanonicalPath);
   }


   protected FsMiniSrcContent(File pParent, String pPhysicalPath) {
      super(pParent, pPhysicalPath);
   }


   /**
    * Every aspect except the file path one is served by this object itself. The file path aspect
    * returns the absolute path as a String. Any unlisted definition gives null.
    */
   @Override
   public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
      if (pDefinition == IAccessRightsAspect.TYPE) {
         return this;
      } else if (pDefinition == IStreamsAspect.TYPE) {
         return this;
      } else if (pDefinition == IRefreshAspect.TYPE) {
         return this;
      } else if (pDefinition == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) {
         return this.getAbsolutePath();
      } else if (pDefinition == IFieldsProviderAspect.TYPE) {
         return this;
      } else if (pDefinition == ISrcContent.TYPE) {
         return this;
      }
      return null;
   }


   /**
    * Créé ses dossiers parents et le fichier.
    */
   @Override
   public boolean createAsFile() throws Exception {
      // The parent folders must exist before createNewFile can succeed. The result of mkdirs is
      // not checked, so a failure shows up only through createNewFile.
      this.getParentFile().mkdirs();
      // Returns false when the file already exists.
      return this.createNewFile();
   }


   /**
    * Créé tous les dossiers de son chemin.
    */
   @Override
   public boolean createAsFolder() throws Exception {
      return this.mkdirs();
   }


   @Override
   public String getContentName() {
      return this.getName();
   }


   @Override
   public long getContentSize() throws Exception {
      // pas de vérification si c'est un fichier et en read
      return this.length();
   }


   /**
    * 1 means file, 2 means folder, and -1 means the path exists as neither, including when it does
    * not exist at all.
    */
   @Override
   public int getContentStatus() throws Exception {
      if (this.isFile()) {
         return CONTENTSTATUS_EXIST;
      } else if (this.isDirectory()) {
         return CONTENTSTATUS_EXIST_NOCONTENT;
      } else {
         return CONTENTSTATUS_NULL;
      }
   }


   @Override
   public String getContentType() throws Exception {
      return null;
   }


   @Override
   public long getLastModif() throws Exception {
      return this.lastModified();
   }


   /**
    * Starts the recursion from this object with 0 as the running maximum.
    */
   @Override
   public long getTreeLastModif() throws Exception {
      return this.xGetLastModifWithChilds(this, 0);
   }


   /**
    * pStatusChildren 0 lists every name, 2 lists folders only, and any other value lists files
    * only. The names are appended to pListToAppend when it is given. The result is null when this is
    * not a readable folder. With status 0 and no list given, the list wraps the array and is
    * fixed-size.
    */
   @Override
   public List<String> listChildrenNames(List pListToAppend, int pStatusChildren) throws Exception {
      List vResult = null;
      if (pStatusChildren == 0) {
         String[] vFiles = this.list();
         if (vFiles != null) {
            vResult = Arrays.asList(vFiles);
         }
      } else {
         File[] vFiles = this.listFiles();
         if (vFiles != null) {
            vResult = new ArrayList(vFiles.length);
            if (pStatusChildren == CONTENTSTATUS_EXIST_NOCONTENT) {
               // dossiers
               for (int i = 0; i < vFiles.length; i++) {
                  if (vFiles[i].isDirectory())
                     vResult.add(vFiles[i].getName());
               }
            } else {
               // fichiers
               for (int i = 0; i < vFiles.length; i++) {
                  if (vFiles[i].isFile())
                     vResult.add(vFiles[i].getName());
               }
            }
         }
      }
      if (vResult != null && pListToAppend != null) {
         pListToAppend.addAll(vResult);
         vResult = pListToAppend;
      }
      return vResult;
   }


   @Override
   public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
      // Folders, missing paths and unreadable files give null rather than an exception.
      if (!this.isFile() || !this.canRead()) {
         return null;
      }
      return pEnsureBuffered ? new BufferedInputStream(new FileInputStream(this)) : new FileInputStream(this);
   }


   /**
    * Ecrase le contenu actuellement en place.
    * Note : Créé tous les dossiers parent si ce ne sont pas déjà fait.
    */
   @Override
   public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
      // The file is created first so that its parent folders exist before the stream opens it. A
      // creation failure is rethrown with the path added to the message.
      if (!this.exists()) {
         try {
            this.getParentFile().mkdirs();
            this.createNewFile();
         } catch (Exception e) {
            throw (Exception)LogMgr.addMessage(e, "Create file failed : " + this.getPath());
         }
      }
      // Opening with append=false truncates the existing content.
      return pEnsureBuffered ? new BufferedOutputStream(new FileOutputStream(this, false)) : new FileOutputStream(this, false);
   }


   @Override
   public boolean removeSrc() throws Exception {
      // Up to 4 attempts: the first one plus 3 retries.
      return tryDeleteFiles(this, 3);
   }


   /**
    * Flux permettant d'ajouter du contenu au contenu actuellement en place.
    * Note : Créé tous les dossiers parents si ce ne sont pas déjà fait.
    */
   @Override
   public OutputStream newOutputStreamAppend(boolean pEnsureBuffered) throws Exception {
      if (!this.exists()) {
         this.getParentFile().mkdirs();
         this.createNewFile();
      }
      return pEnsureBuffered ? new BufferedOutputStream(new FileOutputStream(this, true)) : new FileOutputStream(this, true);
   }


   @Override
   public Reader newReader(String pEncoding) throws Exception {
      if (!this.isFile() || !this.canRead()) {
         return null;
      }
      // A null encoding falls back to the platform default charset.
      if (pEncoding == null) {
         return new InputStreamReader(new FileInputStream(this));
      }
      return new InputStreamReader(new FileInputStream(this), pEncoding);
   }


   @Override
   public Writer newWriter(String pEncoding) throws Exception {
      if (!this.exists()) {
         this.getParentFile().mkdirs();
         this.createNewFile();
      }
      // The OutputStreamWriter rejects a null charset name, so pEncoding is required here, unlike
      // in newReader.
      return new OutputStreamWriter(new FileOutputStream(this, false), pEncoding);
   }


   @Override
   public Writer newWriterAppend(String pEncoding) throws Exception {
      if (!this.exists()) {
         this.getParentFile().mkdirs();
         this.createNewFile();
      }
      return new OutputStreamWriter(new FileOutputStream(this, true), pEncoding);
   }


   /**
    * @return
    * <br/> => 3 (lecture seule) si le fichier existe et n'est pas modifiable
    * <br/> => 511 sinon
    */
   @Override
   public int getRights() throws Exception {
      // A missing path is reported as 511, the same as a writable one.
      return !this.canWrite() && this.exists() ? 3 : SrcFeatureRights.ALL_RIGHTS;
   }


   @Override
   public boolean refresh() throws Exception {
      return true;
   }


   @Override
   public void fillFields(IFieldsCollector pFieldsToCollect) throws Exception {
      SrcFeatureAlternateUrl.fillFields(this, pFieldsToCollect);
   }


   // ---- utilitaires ----

   public static boolean deleteFiles(File pFile) {
      // Children are deleted first because File.delete fails on a non-empty folder. Only the
      // result for pFile itself is returned, and a child that resists leaves pFile undeleted.
      if (pFile.isDirectory()) {
         File[] vFiles = pFile.listFiles();
         if (vFiles != null) {
            for (int i = 0; i < vFiles.length; i++) {
               FsMiniSrcContent.deleteFiles(vFiles[i]);
            }
         }
         return pFile.delete();
      }
      return pFile.delete();
   }


   /**
    * Tries pNbTry + 1 times with a 10ms pause between attempts. For example, pNbTry = 3 gives 4
    * attempts and at most 30ms of waiting. pNbTry <= 0 gives a single attempt.
    */
   public static boolean tryDeleteFiles(File pFile, int pNbTry) {
      int vCount = 0;
      while (!deleteFiles(pFile)) {
         if (vCount >= pNbTry)
            return false;
         // attente de 10ms avant un nouvel essai
         try {
            Thread.sleep(10);
         } catch (Exception e) {
         }
         vCount++;
      }
      return true;
   }


   /**
    * Obtient pour un dossier la date de dernière modification la plus récente parmis
    * tous les contenus de l'arbre, sauf les .svn.
    */
   protected long xGetLastModifWithChilds(File pFile, long pMostRecentModif) {
      if (pFile.isDirectory()) {
         // A .svn folder's contents are skipped entirely. When it is a child, though, its own date
         // is still taken by the caller's loop before recursing.
         if (!pFile.getName().equals(".svn")) {// Ne tient pas compte des .svn
            pMostRecentModif = Math.max(pMostRecentModif, this.lastModified());
            File[] vFiles = pFile.listFiles();
            if (vFiles != null) {
               for (int i = 0; i < vFiles.length; i++) {
                  // The child's date is taken here even for folders, because the recursion skips
                  // .svn folders without reading their date.
                  pMostRecentModif = Math.max(pMostRecentModif, vFiles[i].lastModified());
                  pMostRecentModif = this.xGetLastModifWithChilds(vFiles[i], pMostRecentModif);
               }
            }
         }
         return pMostRecentModif;
      } else {
         // Leaf case: a file, or a path that does not exist, contributes its own date.
         return Math.max(pMostRecentModif, pFile.lastModified());
      }
   }
}
