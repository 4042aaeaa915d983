/*
 * Keeps a one-value-per-key index from keys to record ids on top of the persistent tree owned by
 * IndexMonoRidStMgr. Outside a transaction each put or remove takes the exclusive tree, applies
 * the change and calls lazySave at once. Inside a transaction changes go only to
 * fTransactionEntries, which get consults first. onTxCommit checks every conditional entry against
 * the tree and then applies the whole buffer, while onAfterTxRollback discards it. Conditional put
 * and remove throw OConcurrentModificationException when the current tree value differs from the
 * expected one.
 */
package eu.velvevo.orient.manager.index;

import com.orientechnologies.common.collection.ONavigableMap;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.exception.OConcurrentModificationException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.tools.rebuild.IRebuildManagerAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;
import eu.velvevo.orient.utils.DbListenerAbstract;
import eu.velvevo.orient.utils.MVRBTreeStorageLazySave;

import java.util.HashMap;
import java.util.Map;

public class IndexMonoRidDbMgr<K> extends DbListenerAbstract implements IIndexMonoDbMgr<K, ORID>, IRebuildManagerAdapter{
  
  /**
   * Sentinel buffered for a transactional remove; it is recognised by identity (==), never by
   * equals.
   */
  protected static final ORID REMOVED = new ORecordId();

  /**
   * Buffered value of a conditional put or remove. The expected id lives in the object's own
   * record id fields, copied by super(pExpectedRid), and onTxCommit compares the tree value
   * against the object itself. fAttemtedIsNull marks that the key must be absent, and fNewRecordId
   * holds the value to write, which is REMOVED for a remove.
   */
  protected class ExpectedRecordId extends ORecordId{
    protected boolean fAttemtedIsNull;
    protected ORID fNewRecordId;
    
    public ExpectedRecordId(ORID pNewRid) {
      super();
      fAttemtedIsNull = true;
      fNewRecordId = pNewRid;
    }
    
    public ExpectedRecordId(ORID pExpectedRid, ORID pNewRid) {
      super(pExpectedRid);
      fAttemtedIsNull = false;
      fNewRecordId = pNewRid;
    }
  }
  
  protected IndexMonoRidStMgr<K> fStManager;
  protected IDatabase fDatabase;
  /**
   * Created lazily on the first transactional change and holds one entry per key, so a later
   * change replaces an earlier one: put(k,#3:1) then remove(k) leaves only REMOVED.
   */
  protected Map<K,ORID> fTransactionEntries;

  public IndexMonoRidDbMgr(IndexMonoRidStMgr<K> pStManager, IDatabase pDatabase) {
    fStManager = pStManager;
    fDatabase = pDatabase;
    // Registering lets this manager receive the database's transaction events, such as
    // onAfterTxRollback.
    fDatabase.registerListener(this);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    if(pInterface == IRebuildManagerAdapter.class) return (I)this;
    return null;
  }

  @Override
  public String getName() {
    return fStManager.getName();
  }
  
  @Override
  public IStManager getStorageManager() {
    return fStManager;
  }

  @Override
  public ORID get(K pKey) {
    if(fDatabase.isInTransaction()){
      if(fTransactionEntries != null && fTransactionEntries.containsKey(pKey)){
        ORID vResult = fTransactionEntries.get(pKey);
        // A buffered entry hides the tree, a conditional one by its new value. REMOVED (or a null
        // put) yields null without reading the tree, so a key deleted in this transaction stays
        // invisible before commit.
        if(vResult != null && vResult.getClass() == ExpectedRecordId.class) vResult = ((ExpectedRecordId)vResult).fNewRecordId;
        return vResult!=REMOVED ? vResult : null;
      }
    }
    // With no buffered entry, or outside a transaction, the committed tree is read under the
    // storage manager's lock, which is released in finally even if get throws.
    MVRBTreeStorageLazySave<K, ORID> vTree = fStManager.acquireSharedTree();
    try{
      return vTree.get(pKey);
    }finally{
      fStManager.releaseSharedTree();
    }
  }
  
  @Override
  public void put(K pKey, ORID pValue) {
    if(fDatabase.isInTransaction()){
      if(fTransactionEntries == null){
        fTransactionEntries = new HashMap<K, ORID>();
      }
      // Nothing reaches the tree until onTxCommit; a buffered null reads back as null and is
      // applied as a remove at commit.
      fTransactionEntries.put(pKey, pValue);
    }else {
      // Sans transaction...
      MVRBTreeStorageLazySave<K, ORID> vTree = fStManager.acquireExclusiveTree();
      try{
        vTree.put(pKey, pValue);
        // Saved on every call while the exclusive lock is still held.
        vTree.lazySave();
      }finally{
        fStManager.releaseExclusiveTree();
      }      
    }
  }
  
  @Override
  public void remove(K pKey) {
    if(fDatabase.isInTransaction()){
      if(fTransactionEntries == null){
        fTransactionEntries = new HashMap<K, ORID>();
      }
      fTransactionEntries.put(pKey, REMOVED);
    }else {
      // Sans transaction...
      MVRBTreeStorageLazySave<K, ORID> vTree = fStManager.acquireExclusiveTree();
      try{
        vTree.remove(pKey);
        vTree.lazySave();
      }finally{
        fStManager.releaseExclusiveTree();
      }      
    }
  }
  
  @Override
  public void put(K pKey, ORID pValue, ORID pExpectedCurrentValue) {
    if(fDatabase.isInTransaction()){
      if(fTransactionEntries == null){
        fTransactionEntries = new HashMap<K, ORID>();
      }
      // A null expected value means the key must be absent at commit; the check itself is deferred
      // to onTxCommit.
      ExpectedRecordId vRid = pExpectedCurrentValue == null ? new ExpectedRecordId(pValue) : new ExpectedRecordId(pExpectedCurrentValue,pValue);
      fTransactionEntries.put(pKey, vRid);
    }else {
      // Sans transaction...
      MVRBTreeStorageLazySave<K, ORID> vTree = fStManager.acquireExclusiveTree();
      try{
        ORID vCurrent = vTree.get(pKey);
        // Passes when both values are null or both are equal ids. With current null and expected
        // null, or current #5:3 and expected #5:3, the put happens; with current null and expected
        // #5:3, or the reverse, it throws and the tree is untouched.
        if((vCurrent == null && pExpectedCurrentValue == null) || (vCurrent != null && pExpectedCurrentValue != null && vCurrent.equals(pExpectedCurrentValue))){
          vTree.put(pKey, pValue);
          vTree.lazySave();
        }else throw new OConcurrentModificationException("Update index : expectedCurrentValue not valid.", vCurrent, 0, 0);
      }finally{
        fStManager.releaseExclusiveTree();
      }      
    }
  }
  
  @Override
  public void remove(K pKey, ORID pExpectedCurrentValue) {
    if(fDatabase.isInTransaction()){
      if(fTransactionEntries == null){
        fTransactionEntries = new HashMap<K, ORID>();
      }
      // REMOVED as the new value makes onTxCommit delete the key once its condition holds.
      ExpectedRecordId vRid = pExpectedCurrentValue == null ? new ExpectedRecordId(REMOVED) : new ExpectedRecordId(pExpectedCurrentValue,REMOVED);
      fTransactionEntries.put(pKey, vRid);
    }else {
      // Sans transaction...
      MVRBTreeStorageLazySave<K, ORID> vTree = fStManager.acquireExclusiveTree();
      try{
        ORID vCurrent = vTree.get(pKey);
        // Same test as the conditional put, so remove(k, null) on an absent key succeeds and
        // removes nothing.
        if((vCurrent == null && pExpectedCurrentValue == null) || (vCurrent != null && pExpectedCurrentValue != null && vCurrent.equals(pExpectedCurrentValue))){
          vTree.remove(pKey);
          vTree.lazySave();
        }else throw new OConcurrentModificationException("Update index : expectedCurrentValue not valid.", vCurrent, 0, 0);
      }finally{
        fStManager.releaseExclusiveTree();
      }      
    }
  }
  
  @Override
  public ONavigableMap<K,ORID> getCommitedMap(){
    // Shows committed tree contents only, never the entries buffered by this instance.
    return fStManager.getCommitedMap();
  }
  
  /**
   * Every condition is checked against the tree while the exclusive lock is held, so no other
   * writer can interleave, and before the first entry is applied, so a failed one leaves the tree
   * as it was. lazySave and clearing the buffer run only after every entry has been applied.
   */
  public void onTxCommit() {
    if(fTransactionEntries != null && fTransactionEntries.size()>0){
      MVRBTreeStorageLazySave<K, ORID> vTree = fStManager.acquireExclusiveTree();
      try{
        for(Map.Entry<K,ORID> vEntry : fTransactionEntries.entrySet()){
          ORID vRid =vEntry.getValue();
          // Exact class test: plain ids and REMOVED have no condition.
          if(vRid != null && vRid.getClass() == ExpectedRecordId.class){
            ORID vCurrent = vTree.get(vEntry.getKey());
            // An entry built without an expected value requires the key to be absent from the
            // tree.
            ORID vExpected = ((ExpectedRecordId)vRid).fAttemtedIsNull ? null : vRid; 
            if(!((vCurrent == null && vExpected == null) || (vCurrent != null && vExpected != null && vCurrent.equals(vExpected)))){
              throw new OConcurrentModificationException("Update index : expectedCurrentValue not valid.", vCurrent, 0, 0);
            }
          }
        }
        for(Map.Entry<K,ORID> vEntry : fTransactionEntries.entrySet()){
          ORID vRid =vEntry.getValue();
          if(vRid != null && vRid.getClass() == ExpectedRecordId.class){
            // update conditionnel, its condition checked above
            ORID vNewValue = ((ExpectedRecordId)vRid).fNewRecordId;
            // REMOVED is tested by identity, matching how it was buffered.
            if(vNewValue == REMOVED){
              vTree.remove(vEntry.getKey());
            }else vTree.put(vEntry.getKey(), vNewValue);
          }else if(vRid != null &&  vRid != REMOVED) {
            vTree.put(vEntry.getKey(), vRid);
          }else{
            // Covers REMOVED and a buffered null: the key is deleted.
            vTree.remove(vEntry.getKey());
          }
        }
        vTree.lazySave();
        // Cleared only after success; if a check throws, the entries stay until rollback sets the
        // field to null.
        fTransactionEntries.clear();
      }finally{
        fStManager.releaseExclusiveTree();
      }
    }
  }

  @Override
  public void onAfterTxRollback(ODatabase pDatabase) {
    // The tree was never touched during the transaction, so dropping the map discards all of its
    // changes.
    fTransactionEntries = null;
  }

  @Override
  public void rebuildManager(Rebuild pRebuildProcess, IDbManager pManager) {
    // Only the prepareManagers stage acts, emptying the index so the rebuild can refill it. If
    // emptying throws, the stored tree is treated as corrupt and recreated from nothing.
    if(pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareManagers){
      try{
        fStManager.clearIndex(false);
      }catch(RuntimeException e){
        LogMgr.publishException(e,"Index corrupted. A new index will be created : "+getName());
        fStManager.clearIndex(true);      
      }
    }
        
    
  }


}
