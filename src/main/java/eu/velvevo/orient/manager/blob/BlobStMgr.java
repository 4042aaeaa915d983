package eu.velvevo.orient.manager.blob;

import com.orientechnologies.common.log.OLogManager;
import com.orientechnologies.common.parser.OVariableParser;
import com.orientechnologies.common.parser.OVariableParserListener;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;
import com.orientechnologies.orient.core.tx.OTransaction;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.index.IndexStMgrAbstract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Représente un IStorageManager de dépôt de blobs.
 * 
 * <h3>Usage des fichiers de blobs</h3>
 * Tous les blobs sont dans le dossier {@link #getRootPath()}.<br/>
 * Le path d'un fichier est construit à partir d'un identifiant unique écrit en base 26 (caractères de a à z),
 * avec un sous-dossier tous les deux caractères, et se termine par ".b".
 * 
 * <h3>API</h3>
 * <ul><li>{@link #getInputStream(String)} obtenir un inputStream sur un blob</li>
 *     <li>{@link #getLength(String)} obtenir la longueur d'un blob</li>
 *     <li>{@link #lockDeleteBlobs()} indiquer à ce manager qu'aucun fichier ne doit être supprimé effectivement. Leur suppression est reportée sur un appel à {@link #unlockDeleteBlobs()}. En une seule passe, les fichiers sont alors supprimés.</li>
 * </ul>
 */
@SuppressWarnings("deprecation")
public class BlobStMgr extends IndexStMgrAbstract<BlobIndexKey, BlobIndexValue> implements IDbLifeCycleListener, IStorageTxListener {
  
  /**
   * Default root for file-based storage; ${STORAGE_PATH} is resolved by the storage's own variable
   * parser in initManager.
   */
  public static String sDefaultRootPathIfLocalStorage = "${STORAGE_PATH}/blobs";
  /**
   * Default root for any other storage; ${STORAGE_NAME} resolves to the storage name, and other
   * variables resolve to system properties, then environment variables.
   */
  public static String sDefaultRootPathIfMemoryStorage = "${java.io.tmpdir}/odb/${STORAGE_NAME}/blobs";
  
  protected static final String STORAGE_NAME = "STORAGE_NAME";
  protected static final String META_FILENAME = "~blobsMeta";
  protected static final byte META_VERSION = 1;
  
  protected static final char[] BASECHARS = "abcdefghijklmnopqrstuvwxyz".toCharArray();
  
  protected static final int DELETE_MAX_RETRIES = 20;
  protected static final int DELETE_WAIT_TIME = 200;

  protected String fRootPath;
  protected File fRoot;
  protected File fMetaFile;
  /**
   * Meta file layout: one version byte, then at offset 1 the long bound of reserved path ids.
   */
  protected RandomAccessFile fMeta;
  /** Id de création d'un nouveau path */
  protected long fPathId = 0;
  /** Id max de création de path enregistré dans le storage (la valeur est la borne exclusive) */
  protected long fSerializedPathId = 0;
  
  /**
   * Null means blobs are deleted immediately. Non-null means deletions are queued until
   * unlockDeleteBlobs.
   */
  protected List<File> fFilesToTrash;
  
  public BlobStMgr(IDbDriver pDbDriver) {
    super("blobManager", pDbDriver, BlobIndexKey.SERIALIZER, BlobIndexValue.SERIALIZER, "blobManager");
    fDbDriver.registerDbLifeCycleListener(this);
    fDbDriver.registerStorageTxListener(this);
  }

  @Override
  public synchronized IDbManager createDbManager(IDatabase pDb) {
    // The root is resolved lazily, under this monitor, on the first database manager request.
    if(fRoot == null) initManager();
    return new BlobDbMgr(this, pDb);
  }
  
  /**
   * Obtenir le dossier racine de stockage des blobs. Peut contenir des variables ${...} : variables du storage
   * si le stockage est sur fichiers, sinon ${STORAGE_NAME}, propriétés système ou variables d'environnement.<br/>
   * Si non spécifié, le rootPath par défaut est : {@link #sDefaultRootPathIfLocalStorage} si le stockage de la base de données est sur fichiers, {@link #sDefaultRootPathIfMemoryStorage} sinon.
   * 
   * @return La racine de stockage des blobs.
   */
  public String getRootPath() {
    return fRootPath;
  }
  
  /**
   * Surcharger le rootPath si {@link #getRootPath()} ne va pas.
   * Ne fonctionne pas si la racine est déjà initialisée, dans ce cas, cette méthode lève une exception.
   */
  public synchronized void setRootPath(String pRootPath) {
    // The resolved root and the open meta file already depend on the old path, so changing it now
    // is refused.
    if(fRoot != null) throw LogMgr.newException("BlobStManager already inited. Change root path is not allowed.");
    fRootPath = pRootPath;
  }
  
  /**
   * Permet d'accéder réellement au fichier de blob.
   * @param pPath Le path du blob, ne doit jamais être null.
   * @return le fichier correspondant au path.
   */
  protected File getFile(String pPath) {
    return new File(fRoot, pPath); 
  }
  
  /**
   * Permet d'obtenir un inputStream sur le path.
   * @param pBlobPath Le path du blob, ne doit jamais être null.
   * @return l'inputStream correspondant au blob.
   * @throws IOException en cas d'erreur d'accès au fichier, s'il n'existe pas intrinsèquement.
   */
  protected InputStream getInputStream(String pBlobPath) throws IOException {
    File vFile = getFile(pBlobPath);
    if(vFile == null) return null;
    boolean vRetry = false;
    while(true) {
      try {
        return new FileInputStream(vFile);
      }
      catch(FileNotFoundException e) {
        // Retries once, and only for an open failure whose message ends with "Too many open
        // files". Any other failure, or a second failure, is rethrown.
        if(vRetry || !e.getMessage().endsWith(" (Too many open files)"))
          throw e;
        // Too many open file, indique que le GC n'a pas eu le temps de nettoyer les fichiers fermés.
        // En ce cas, une fois fait ce qu'on pouvait faire, on réessaie un coup.
        System.gc();
        try {
          Thread.sleep(500);
        }
        catch(Exception ee) {
          // ce sleep est juste une tentative pour laisser au ramasse-miette le temps de libérer ses objets
        }
        LogMgr.publishException(e, "GC launched to cleanup opened files.", ILogMsg.LogType.Warning);
        vRetry = true;
      }
    }
  }
  
  /**
   * Permet d'obtenir la longueur du fichier blob.
   * @param pBlobPath Le path du blob, ne doit jamais être null.
   * @return la longueur en octets du blob.
   */
  protected long getLength(String pBlobPath) {
    File vFile = getFile(pBlobPath);
    return vFile != null ? vFile.length() : 0;
  }
  
  /**
   * Mettre à la corbeille le fichier d'un blob pour suppression
   */
  protected void trashBlob(String pBlobPath) {
    trashBlobNow(pBlobPath);
  }
  
  protected synchronized void trashBlobNow(String pBlobPath) {
    File vFile = getFile(pBlobPath);
    // While deletions are locked, the file is only queued. Otherwise it is deleted at once and the
    // result is ignored.
    if(fFilesToTrash == null) vFile.delete();
    else fFilesToTrash.add(vFile);
  }
  
  /**
   * Ramène un blob précédemment mis à la corbeille (sans effet ici).
   */
  protected void untrashBlob(String pPath) { 
  }
  
  
  // LIFE CYCLE
  
  @Override
  public synchronized void onCreate(ODatabase pDatabase) {
    if(fRoot == null) initManager();
  }
  @Override
  public synchronized void onDelete(ODatabase pDatabase) {
    // Initialises first so the root path is resolved even if this storage was never used.
    if(fRoot == null) initManager();
    if(fRoot != null) {
      // The meta file is closed before deleting the directory, because its open handle would
      // otherwise keep the file locked.
      if(fMeta != null) {
        try { fMeta.close(); } catch(Exception e) { LogMgr.publishException(e); }
        fMeta = null;
      }
      // Tries at most 20 times with 200 ms waits, so it gives up after about 4 seconds. Files
      // still locked after that stay on disk.
      for(int i = 0; i < DELETE_MAX_RETRIES; i++) {
        if(deleteDir(fRoot)==0) break;
        try {
          OLogManager.instance().debug(this, "Can't delete blob files because are locked by the OrientDB process yet: waiting a %d ms and retry %d/%d...", DELETE_WAIT_TIME, i, DELETE_MAX_RETRIES);
          System.gc();
          Thread.sleep(DELETE_WAIT_TIME);
        }
        catch(InterruptedException e) {}
      }
    }
    // Cleared so the next use resolves the root and reopens the meta file.
    fRoot = null;
    fMetaFile = null;
    fPathId = 0;
  }
  @Override
  public synchronized void onCloseDriver() {
    super.onCloseDriver();
    if(fRoot != null) {
      if(fMeta != null) {
        try { fMeta.close(); } catch(Exception e) { LogMgr.publishException(e); }
        fMeta = null;
      }
      fRoot = null;
      fMetaFile = null;
      fPathId = 0;
    }
  }
  
  // TX LISTENER
  
  @Override
  public void onStartStorageCommit(OTransaction pTx) {
  }

  @Override
  public void onEndStorageCommit(OTransaction pTx) {
    IDatabase vDb = (IDatabase)pTx.getDatabase();
    // Only a database that already created its blob manager is notified of the commit.
    BlobDbMgr vDbMgr = vDb.getManagerIfExist(getName());
    if(vDbMgr != null) vDbMgr.onTxCommit();
  }


  /** 
   * Si TRUE alors seul le digest est utilisé pour contrôler l'identité de deux blobs.
   */
  public boolean isCheckOnlyDigestOnDedupe() {
    return true;
  }
  
  public synchronized void lockDeleteBlobs() {
    if(fFilesToTrash == null)  fFilesToTrash = new ArrayList<>();
  }
  
  public synchronized void unlockDeleteBlobs() {
    if(fFilesToTrash != null) {
      // Delete failures are ignored, and the queue is dropped either way.
      for(File vFile : fFilesToTrash) vFile.delete(); 
    }
    fFilesToTrash = null;
  }
  
  public synchronized boolean isDeleteBlobsLocked() {
    return fFilesToTrash != null;
  }
  
  protected void initManager() {
    // Callers must hold this monitor; every caller shown is synchronized.
    assert Thread.holdsLock(this);
    
    String vRootPath = getRootPath();
    final IStorage vStorage = fDbDriver.getStorage();
    if(vStorage instanceof OStorageLocal) { 
      if(vRootPath == null) vRootPath = sDefaultRootPathIfLocalStorage;
      vRootPath = ((OStorageLocal)vStorage).getVariableParser().resolveVariables(vRootPath);
    }
    else {
      if(vRootPath == null) vRootPath = sDefaultRootPathIfMemoryStorage;
      vRootPath = OVariableParser.resolveVariables(vRootPath, "${", "}", new OVariableParserListener() {
        @Override
        public String resolve(String iVariable) {
          if(iVariable.equals(STORAGE_NAME))
            return vStorage.getName();
          String resolved = System.getProperty(iVariable);
          return resolved == null ? System.getenv(iVariable) : resolved;
        }
      });
    }
    try {
      // Canonical form, so relative paths and ".." segments resolve to a single directory.
      fRoot = new File(vRootPath).getCanonicalFile();
      if(!fRoot.isDirectory()) fRoot.mkdirs();
      fMetaFile = new File(fRoot, META_FILENAME);
      if(!fMetaFile.isFile()) {
        fPathId = 0;
        fSerializedPathId = fPathId;
        // "rwd" makes each write reach the device before returning, so a reserved bound survives a
        // crash.
        fMeta = new RandomAccessFile(fMetaFile, "rwd");
        // A new meta file starts at id 0 with bound 0. Because the two are equal, the first
        // newPathId call persists a real reservation.
        fMeta.write(META_VERSION);
        fMeta.writeLong(fPathId);
      }
      else {
        fMeta = new RandomAccessFile(fMetaFile, "rwd");
        int vVersion = fMeta.read();
        // Only META_VERSION is readable; any other first byte, or -1 for an empty file, stops
        // initialisation.
        if(vVersion != META_VERSION) throw LogMgr.newException("Unknown blob version : %s defined in %s", Integer.toString(vVersion), fMetaFile.getCanonicalPath()); 
        fPathId = fMeta.readLong();
        fSerializedPathId = fPathId;
      }
    }
    catch (Exception e) {
      // Left uninitialised, so the next request reads the meta file again instead of handing out
      // ids from 0 over existing blobs.
      if(fMeta != null) {
        try { fMeta.close(); } catch(Exception ee) { LogMgr.publishException(ee); }
        fMeta = null;
      }
      fRoot = null;
      fMetaFile = null;
      throw new TunneledException(e);
    }
  }
  
  /**
   * Returns the number of files that could not be deleted, or 0 if the directory is missing. A
   * directory is removed only when all of its content was removed.
   */
  protected int deleteDir(File pDir) {
    int vNotDeletedFiles = 0;
    if (pDir.exists() && pDir.isDirectory()) {
      for(File vFile : pDir.listFiles()){
        if(vFile.isDirectory()){
          vNotDeletedFiles += deleteDir(vFile);
        } else {
          if(!vFile.delete()) vNotDeletedFiles++ ;
        }
      }
      if(vNotDeletedFiles==0) pDir.delete();
    } 
    return vNotDeletedFiles ;
  }
      
  /**
   * Nouveau path de blob : un nouvel id écrit en base 26 (a-z), suivi de ".b".
   */
  protected String newPath() {
    // Digits are written least significant first, with a '/' after every second digit only if more
    // digits follow. Examples: id 0 gives "a.b", id 26 gives "ab.b", id 676 gives "aa/b.b".
    long vNewId = newPathId();
    StringBuilder vSb = new StringBuilder(16);
    int vBase = BASECHARS.length;
    int vOffset = 0;
    do {
      vSb.append(BASECHARS[(int)(vNewId % vBase)]);
      vNewId = vNewId / vBase;
      vOffset++;
      if(vOffset % 2 == 0 && vNewId > 0) {
        // Un sous-dossier tous les deux caractères
        vSb.append('/');
      }
    }
    while(vNewId > 0);
    vSb.append(".b");
    return vSb.toString();
  }
  
  /**
   * Obtenir un incrément garantissant l'unicité sur un objet dans tout le Storage.
   * La borne enregistrée dans le fichier meta est avancée de 64 chaque fois que la série réservée est épuisée.
   */
  protected synchronized long newPathId() {
    // Ids are handed out only below the persisted bound. When that bound is reached, it is moved
    // 64 ahead at offset 1, just after the version byte. After a restart, ids resume at the stored
    // bound, so up to 63 ids may be skipped but none is reused. Example: on a new store, the first
    // call writes 64 and returns 0; ids 0 to 63 follow, and at 64 the bound becomes 128.
    if(fPathId == fSerializedPathId) {
      try {
        long vNewBound = fSerializedPathId + 64; // bouffée d'air
        fMeta.seek(1);
        fMeta.writeLong(vNewBound);
        fSerializedPathId = vNewBound;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
    // Returns the current id, then increments it.
    return fPathId++;
  }
}
