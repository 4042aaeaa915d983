package eu.velvevo.orient.manager.singleton;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;

/**
 * Manager pour les singletons
 */
public class SingletonMgr implements ISingletonMgr, IStManager {
  /**
   * fRecordId is null until the singleton is created or loaded, and again after the driver closes.
   * It is read and written under the lock on this.
   */
  protected IDbDriver fDbDriver;
  protected String fName;
  protected String fPropKeySingleton;
  protected ORID fRecordId;
  
  public SingletonMgr(String pSingletonName, IDbDriver pDbDriver) {
    super();
    fDbDriver = pDbDriver;
    fName = pSingletonName;
    // By default the storage property key is the singleton name. It can be changed only until the
    // rid has been resolved.
    fPropKeySingleton = pSingletonName;
  }
  
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // This manager offers no adapters, so every interface lookup gets null.
    return null;
  }

  @Override
  public String getName() {
    return fName;
  }
  
  @Override
  public IStManager getStorageManager() {
    // The same instance is its own storage manager, so the rid held here is shared by every
    // database opened through the driver.
    return this;
  }

  /** 
   * Retourne la clé qui sera utilisée pour sauver le rid du singleton dans le record de storage properties.
   * 
   */
  public String getPropKeySingletonStorage() {
    return fPropKeySingleton;
  }
  
  /**
   * Change la clé utilisée pour sauver le rid du singleton dans le record de storage properties.
   * Permet, si besoin, que cette clé contienne le numéro de version du singleton.
   *    <br/>Avec blocage si le singleton a déjà été initialisé
   *    
   */
  public synchronized void setPropKeySingletonStorage(String pPropKey) {
    // Once the rid has been read from or written under the current key, a new key would no longer
    // point at that record.
    if (fRecordId != null) {
      throw LogMgr.newException("Singleton %s already inited. Update key property is not allowed.", getName());
    }
    fPropKeySingleton = pPropKey;
  }
  
  @Override
  public IDbManager createDbManager(IDatabase pDb) {
    return this;
  }
  
  /**
   * Il faut penser à réinitialiser l'identifiant car le singleton peut être ensuite rattaché à un autre storage.
   */
  @Override
  public void onCloseDriver() {
    // Not synchronized. The next getSingletonRid reads the property again from whatever storage
    // the driver then has.
    fRecordId = null;
  }
  
  /**
   * Retourne le rid du singleton, fait le boulot d'initialisation si besoin.
   * 
   */
  @Override
  public synchronized ORID getSingletonRid() {
    if (fRecordId == null) {
      initManager();
    }
    return fRecordId;
  }

  /**
   * Initialise le manager, c'est à dire crée ou charge le singleton associé.    <br/>Synchro sur this
   * 
   */
  protected void initManager() {
    // Callers must hold the lock on this, as getSingletonRid does. This is checked only when
    // assertions are enabled.
    assert (Thread.holdsLock(this));
    // Activer la db.
    IDatabase vDb = fDbDriver.acquireDatabase();
    try {
      // Récupérer l'identifiant du manager sauvé dans les propriété du storage.
      String vSingletonRid = fDbDriver.getStorage().getProperty(fPropKeySingleton);
      if (vSingletonRid == null) {
        // Pas encore trouver, créer le singleton et le persister.
        IRecordStruct<IValue<?>> vRecord = createSingleton(vDb);
        // The record has no identity before save, so getIdentity must come after it.
        vDb.save(vRecord); // Il met à jour le rid du record.
        // The property is written only after the save succeeded, so a failed save leaves no key
        // pointing at a missing record.
        fRecordId = vRecord.getIdentity();
        
        // Ecrire le rid dans les properties du storage.
        fDbDriver.getStorage().setProperty(fPropKeySingleton, fRecordId.toString());
      } else {
        // Recupérer le singleton existant.
        fRecordId = new ORecordId(vSingletonRid);
        // fRecordId is already set here, so the hook can use it. If the hook throws, the catch
        // below clears it again.
        loadSingleton(vDb, fRecordId);
      }
    } catch (RuntimeException e) {
      // Clearing the rid makes the next getSingletonRid retry from scratch instead of returning a
      // half-initialized rid.
      fRecordId = null;
      throw e;
    }
    finally {
      // Fermer la Db
      vDb.close();
    }
  }

  /**
   * Méthode pour créer l'instance de singleton ad hoc pour le manager.
   * Elle est appelé en synchro sur this, si le singleton n'a pas encore été trouvé ou crée.
   * Sa valeur sera persistée et son identifiant enregistré dans les propriétés du storage associé à la db.
   * @param pDb 
   * 
   */
  protected IRecordStruct<IValue<?>> createSingleton(IDatabase pDb) {
    // By default the singleton is an empty record struct. Subclasses override this to give it
    // content.
    return new RecordStructImpl<>();
  }
  
  /**
   * Méthode dont le rôle est de faire le boulot associé au chargement d'un singleton trouvé par son rid.
   *    <br/>par défaut : ne fait rien.
   * 
   * Elle est appelé en synchro sur this.
   * @param pDb 
   * 
   */
  protected void loadSingleton(IDatabase pDb, ORID pRecordId) {
  }
  
  
}
