/*
 * Owns the persistent tree behind one index and the single ReentrantLock that guards it. initTree
 * loads the tree on first use from the record id stored in a storage property named by
 * fIndexRidKey, or creates a new tree and stores its id when that property is missing. Callers
 * bracket each access with an acquire and its matching release; both pairs take the same lock.
 * clearIndex empties the tree or rebuilds it from nothing, and onCloseDriver saves and drops it so
 * that the next access loads it again.
 */
package eu.velvevo.orient.manager.index;

import com.orientechnologies.common.collection.ONavigableMap;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.utils.MVRBTreeStorageLazySave;
import eu.velvevo.orient.utils.ReadOnlySynchNavigableMap;
import eu.velvevo.orient.utils.SerializerValue;

import java.util.concurrent.locks.ReentrantLock;

public abstract class IndexStMgrAbstract<K,V> implements IStManager{

  protected IDbDriver fDbDriver;
  protected String fName;
  
  protected String fIndexRidKey;
  
  /**
   * Read only by initTree, like the serializers and fIndexRidKey, so changing any of them after
   * the tree is loaded takes effect only at the next load.
   */
  protected String fClusterName = "index";
  
  protected OStreamSerializer fKeySerializer;
  
  protected OStreamSerializer fValueSerializer;
  
  protected ReentrantLock fLock = new ReentrantLock();
  
  /**
   * Volatile because the acquire methods test it before locking. Null means the tree is not loaded
   * yet, was dropped by onCloseDriver, or was reset by clearIndex.
   */
  protected volatile MVRBTreeStorageLazySave<K,V> fTree;
  
  protected volatile ONavigableMap<K,V> fCommitedMap;
  
  public IndexStMgrAbstract(String pIndexName, IDbDriver pDbDriver) {
    this(pIndexName, pDbDriver, SerializerValue.SERIALIZER_AS_POJO, SerializerValue.SERIALIZER_AS_POJO, pIndexName);
  }
  
  public IndexStMgrAbstract(String pIndexName, IDbDriver pDbDriver, OStreamSerializer pKeySerializer, OStreamSerializer pValueSerializer, String pIndexRidKey) {
    fDbDriver = pDbDriver;
    fName = pIndexName;
    fKeySerializer = pKeySerializer;
    fValueSerializer = pValueSerializer;
    fIndexRidKey = pIndexRidKey;
  }

  @Override
  public String getName() {
    return fName;
  }

  @Override
  public void onCloseDriver() {
    fLock.lock();
    try{
      if(fTree != null) {
        fTree.lazySave();
        fTree = null;
      }
    }finally{
      fLock.unlock();
    }
  }
  
  /**
   * Returns this, cast to the caller's expected type, so setters can be chained.
   */
  @SuppressWarnings("unchecked")
  public <RET> RET setClusterName(String pClusterName) {
    fClusterName = pClusterName;
    return (RET)this;
  }

  @SuppressWarnings("unchecked")
  public <RET> RET setIndexRidKey(String pIndexRidKey) {
    fIndexRidKey = pIndexRidKey;
    return (RET)this;
  }
  
  @SuppressWarnings("unchecked")
  public <RET>  RET setKeySerializer(OStreamSerializer pKeySerializer) {
    fKeySerializer = pKeySerializer;
    return (RET)this;
  }
  
  @SuppressWarnings("unchecked")
  public <RET>  RET setValueSerializer(OStreamSerializer pValueSerializer) {
    fValueSerializer = pValueSerializer;
    return (RET)this;
  }
  
  /**
   * initTree runs before the lock is taken but locks by itself, and the lock is reentrant. Each
   * call must be paired with releaseSharedTree in a finally block.
   */
  public MVRBTreeStorageLazySave<K,V> acquireSharedTree(){
    if(fTree == null){
      initTree();
    }
    fLock.lock();
    // onCloseDriver may have dropped the tree before the lock was taken: it is loaded again.
    if(fTree == null){
      fLock.unlock();
      return acquireSharedTree();
    }
    return fTree;
  }
  
  public void releaseSharedTree(){
    fLock.unlock();
  }
  
  public MVRBTreeStorageLazySave<K,V> acquireExclusiveTree(){
    if(fTree == null){
      initTree();
    }
    fLock.lock();
    // onCloseDriver may have dropped the tree before the lock was taken: it is loaded again.
    if(fTree == null){
      fLock.unlock();
      return acquireExclusiveTree();
    }
    return fTree;
  }
  
  public void releaseExclusiveTree(){
    fLock.unlock();
  }

  
  public ONavigableMap<K,V> getCommitedMap(){
    // Returns the view built at the last successful load, over that tree and fLock.
    if(fTree == null) initTree();
    return fCommitedMap;
  }
  
  public void clearIndex(boolean pRecreate) {
    // Forgetting the stored tree id makes initTree build a fresh empty tree instead of loading the
    // old records.
    if(pRecreate){
      // on recréé l'index (sert en cas de corruption)
      fLock.lock();
      try{
        fTree = null;
        fDbDriver.getStorage().setProperty(fIndexRidKey, null);
      }finally{
        fLock.unlock();
      }
    }
    
    if(fTree == null){
      try{
        initTree();
      }catch(Exception e){
        // A stored tree that cannot be loaded is abandoned the same way; if the second initTree
        // also fails, its exception reaches the caller.
        LogMgr.publishException(e,"Init tree index failed : "+getName());
        fLock.lock();
        try{
          fTree = null;
          fDbDriver.getStorage().setProperty(fIndexRidKey, null);
        }finally{
          fLock.unlock();
        }
        // Without the property, a new empty tree is created.
        initTree();
      }
    }
    fLock.lock();
    try{
      // Whichever path ran, the tree is emptied under the lock.
      if(!fTree.isEmpty()){
        fTree.clear();
      }
    }finally{
      fLock.unlock();
    }
    
  }

  
  protected void initTree() {
    fLock.lock();
    try{
      // Another thread may have loaded the tree while this one waited for the lock.
      if(fTree != null) return;
      try{
        String vRid = fDbDriver.getStorage().getProperty(fIndexRidKey);
        if(vRid == null){
          OTreeDataProv vDataProv = new OTreeDataProv<K, V>((OStorageLocal)fDbDriver.getStorage(), fClusterName, fKeySerializer, fValueSerializer);
          fTree = new MVRBTreeStorageLazySave<K, V>(vDataProv);
          fTree.lazySave();
          // The new tree is saved first so that its record has an identity to store for later
          // loads.
          fDbDriver.getStorage().setProperty(fIndexRidKey, vDataProv.getRecord().getIdentity().toString());
        }else{
          OTreeDataProv vDataProv = new OTreeDataProv<K, V>((OStorageLocal)fDbDriver.getStorage(), fClusterName, new ORecordId(vRid), fKeySerializer, fValueSerializer);
          fTree = new MVRBTreeStorageLazySave<K, V>(vDataProv);
          fTree.load();
        }
        fCommitedMap = new ReadOnlySynchNavigableMap<K, V>(fTree, fLock);
      }catch(RuntimeException e){
        // A half-built tree is not kept: fTree stays null so that the next access tries again.
        fTree = null;
        LogMgr.addMessage(e, "Init or loading tree in index manager '"+getName()+"' failed.");
        throw e;
      }
    }finally{
      fLock.unlock();
    }
  }

}
