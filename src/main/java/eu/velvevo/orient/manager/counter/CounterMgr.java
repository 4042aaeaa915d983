package eu.velvevo.orient.manager.counter;

import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;

/**
 * A counter persisted in a record whose rid is kept in a storage property. Values are reserved
 * from storage in series of fOffsetBySeries, so most calls do not touch the database.
 */
public class CounterMgr implements ICounterMgr, IStManager {
  
  protected IDbDriver fDbDriver;
  
  /**
   * Nom de cet {@link IStManager}, spécifié par le paramètre <code>pCounterName</code> du constructeur.
   */
  protected String fName;
  
  protected String fPropKeyCounter;
  
  /** @see #getStartValue() */
  protected long fStartValue = 1;
  
  /**
   * @see #getOffsetBySeries()
   */
  protected int fOffsetBySeries = 16;
  
  /**
   * Le record stockant le compteur.
   */
  protected IRecordStruct<ValueLong> fCounterRecord;
  
  /**
   * Le nombre de valeurs restant avant de devoir réserver une nouvelle série dans la database.
   */
  protected int fFreeValues = 0;
  
  /**
   * La prochaine valeur à fournir dans le cas d'un appel à {@link #nextValue()} si on est pas au terme de la sous séquence indiquée par {@link #fFreeValues}.
   */
  protected long fCurrentValue = fStartValue;
  
  public CounterMgr(String pCounterName, IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
    fName = pCounterName;
    fPropKeyCounter = pCounterName;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }
  
  @Override
  public String getName() {
    return fName;
  }

  @Override
  public IStManager getStorageManager() {
    return this;
  }

  public String getPropKeyCounterStorage() {
    return fPropKeyCounter;
  }
  
  /**
   * Déclarer la property du storage contenant le Rid du compteur. Par défaut la clé correspond au nom {@link #fName}.
   * Lève une exception si le compteur est déjà initialisé.
   * @param pPropKey La clé de la propriété de stockage du compteur.
   */
  public synchronized void setPropKeyCounterStorage(String pPropKey) {
    if(fCounterRecord!=null) throw LogMgr.newException("Counter %s already inited. Update key property is not allowed.", getName());
    fPropKeyCounter = pPropKey;
  }
  
  /**
   * Return the start value of the counter.
   */
  public long getStartValue() {
    return fStartValue;
  }
  
  /**
   * <p>Définir la valeur de départ pour le comptage.
   * <p>ATTENTION la valeur {@link Long#MIN_VALUE} est interdite car {@link #peekValue()} renvoie la valeur courante moins 1.
   * <p>Lève une exception si le compteur est déjà initialisé.
   * 
   * @param pStartValue the fStartValue to set
   */
  @SuppressWarnings("unchecked")
  public synchronized <RET extends CounterMgr> RET setStartValue(long pStartValue) {
    if(fCounterRecord!=null) throw LogMgr.newException("Counter %s already inited. Update start value property is not allowed.", getName());
    if(pStartValue==Long.MIN_VALUE) throw LogMgr.newException("Start value can not be Long.MIN_VALUE.");
    fStartValue = pStartValue;
    return  (RET)this;
    
  }
  
  /**
   * Nombre de valeurs réservées d'un coup dans le storage, avant de devoir y revenir (valeur par défaut 16).
   */
  public int getOffsetBySeries() {
    return fOffsetBySeries; 
  }
  
  /**
   * Lève une exception si le compteur est déjà initialisé.
   * @param pOffsetBySeries Nombre de valeurs réservées par série.
   */
  @SuppressWarnings("unchecked")
  public synchronized <RET extends CounterMgr> RET setOffsetBySeries(int pOffsetBySeries) {
    if(fCounterRecord!=null) throw LogMgr.newException("Counter %s already inited. Update 'offset by series' value property is not allowed.", getName());
    fOffsetBySeries = pOffsetBySeries;
    return (RET)this;
  }

  @Override
  public IDbManager createDbManager(IDatabase pDb) {
    return this;
  }
  
  @Override
  public void onCloseDriver() {
    // Forces a reload on next use. Values left in the current series are skipped, never reused.
    fFreeValues = 0;
    fCounterRecord = null;
  }
  
  @Override
  public synchronized long nextValue() {
    // Lazy initialisation under this monitor.
    if(fCounterRecord == null) initManager();
    if(fFreeValues == 0)
      reserveNextSeries();
    fFreeValues--;
    return fCurrentValue++;
  }
  
  @Override
  public synchronized long peekValue() {
    if(fCounterRecord == null) initManager();
    // Dernière valeur fournie
    return fCurrentValue - 1L;
  }

  /**
   * Chargement en mémoire de la valeur stockée.
   */
  @SuppressWarnings("unchecked")
  protected void initManager() {
    assert Thread.holdsLock(this);
    // Zero free values makes the first nextValue reserve a series starting from the stored value.
    fFreeValues = 0;
    IDatabase vDb = fDbDriver.acquireDatabase();
    try {
      String vCounterRid = fDbDriver.getStorage().getProperty(fPropKeyCounter);
      if(vCounterRid == null) {
        //création
        fCounterRecord = new RecordStructImpl<>();
        fCounterRecord.setValue(new ValueLong(fStartValue));

        vDb.save(fCounterRecord);
        // The new record's rid is saved, so later initialisations load the same record instead of
        // creating another one.
        fDbDriver.getStorage().setProperty(fPropKeyCounter, fCounterRecord.getIdentity().toString());
      }
      else {
        fCounterRecord = vDb.load(new ORecordId(vCounterRid));
      }
      // On décroche le record des caches
      fCounterRecord.unpin();
      
      fCurrentValue = fCounterRecord.getValue().getPojo();
    }
    catch(RuntimeException e) {
      // Cleared so the next call retries initialisation from storage.
      fCounterRecord = null;
      throw e;
    }
    finally {
      vDb.close();
    }
  }
  
  /**
   * Réserve une nouvelle série de valeurs : la valeur stockée est avancée de {@link #fOffsetBySeries}.
   */
  protected void reserveNextSeries() {
    assert Thread.holdsLock(this);
    IDatabase vDb = fDbDriver.acquireDatabase();
    try {
      // A series is [stored value, stored value + fOffsetBySeries). Example: with start 1 and
      // offset 16, 17 is saved, 1 to 16 are served, and after a restart counting resumes at 17.
      fCurrentValue = fCounterRecord.getValue().getPojo();
      fFreeValues = fOffsetBySeries;
      fCounterRecord.setValue(new ValueLong(fCurrentValue + fOffsetBySeries));
      vDb.save(fCounterRecord);
    }
    catch(RuntimeException e) {
      // After a failed save, the next call reloads the record from storage before serving values.
      fCounterRecord = null;
      throw e;
    }
    finally {
      try{ vDb.close(); }catch(Exception e){ LogMgr.publishException(e); }
    }
  }
}
