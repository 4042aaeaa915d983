/*
 * Stores a sorted-map tree as separate node records, keeping only the root record id and the entry
 * count inside the owning record. It hands out an RSTree, or the read-write-locked RSTreeRWLock,
 * as the SortedMap view, and that tree calls back into this value to load, create and resize
 * nodes. Node values queue their records here through addNodeDirty and addNodeToDelete. The first
 * queued node enlists this value with the owning record as a dirty sub-record, so saveSubRecord
 * later deletes and then saves the queued records. The serialized form has a fixed length: the
 * root id followed by a size integer.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueSubRecord;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.tree.impl.RSTree;
import eu.velvevo.orient.tree.impl.RSTreeRWLock;
import eu.velvevo.orient.tree.provider.ITreeNodeProvider;
import eu.velvevo.orient.tree.provider.ITreeProvider;
import eu.velvevo.orient.tree.provider.ITreeRakeProvider;
import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

import java.util.ArrayList;
import java.util.SortedMap;

public class ValueTree<K,V> extends ValueUpdatableAbstract<SortedMap<K,V>> implements ITreeProvider<K,V>, IValueSubRecord {

   /**
    * Full serialized RID length plus 4 bytes for the size integer that writeValue appends after
    * the root id.
    */
   static final public int FIXED_SER_LENGTH = TypesBase.RID.getFullSerializedLentgh() + 4;
   
   protected StructTree fStruct;
   
   protected RSTree fPojo;
   
   /**
    * Identity of the root node record. It is invalid until a root exists, and setRoot and the
    * createXxxAsRoot methods overwrite it in place.
    */
   protected ValueRID fRootEntry;
   
   /**
    * Entry count, where -1 means unknown. That is the state when the configuration does not store
    * the size, and setSizeByDelta then leaves it unchanged.
    */
   protected int fSize;

   /**
    * Read directly by the node values: when true, they synchronize on any key or child-id list
    * that is not itself aware of concurrent reads.
    */
   protected boolean fConcurrReadAccesAware;

   /**
    * Le sous-record "arbre" sert d'aggregeur de sous-record : les records des noeuds a sauver ou a supprimer.
    */
   protected ArrayList<IRecordStruct<?>> fNodesToSave;
   /**
    * Records to delete on the next saveSubRecord. Null means nothing is pending, and isTreeDirty
    * relies on that.
    */
   protected ArrayList<IRecordStruct<?>> fNodesToDelete;
   
   public ValueTree(StructTree pStruct, IValueOwner pOwner) {
      super(pOwner);
      fStruct = pStruct;
      fRootEntry = new ValueRID(); // not valid
      fSize = 0;
      // The thread-safe configuration selects the locked tree variant, which also takes the extra
      // argument 5000. The plain variant is built with the same comparator and balancing layout.
      if(getTreeStorageConfig().isTreeThreadSafe()) {
         fPojo = new RSTreeRWLock<>(this, getTreeStorageConfig().getKeyComparator(), getTreeStorageConfig().getBalancingLayout(), 5000);
      } else { // internal edition, single thread only.
         fPojo = new RSTree<>(this, getTreeStorageConfig().getKeyComparator(), getTreeStorageConfig().getBalancingLayout());
      }
   }
   
   public ValueTree(StructTree pStruct, StructReader pReader, IValueOwner pOwner) {
      super(pOwner, false);
      fStruct = pStruct;
      // The reads must follow the order used by writeValue: the root id first, then the size
      // integer.
      fRootEntry = (ValueRID)pReader.getAsValue();
      fSize = pReader.getAsInteger();
      // When the size is not stored, the integer just read is discarded and the count is marked
      // unknown.
      if(!getTreeStorageConfig().isSizeStored()) {
         fSize = -1;
      }
      if(getTreeStorageConfig().isTreeThreadSafe()) {
         fPojo = new RSTreeRWLock<>(this, getTreeStorageConfig().getKeyComparator(), getTreeStorageConfig().getBalancingLayout(), 5000);
      } else {
         fPojo = new RSTree<>(this, getTreeStorageConfig().getKeyComparator(), getTreeStorageConfig().getBalancingLayout());
      }
   }
   
   @Override
   public StructTree getStruct() {
      return fStruct;
   }
   
   @Override
   public SortedMap<K,V> getPojo() {
      return fPojo;
   }
   
   @Override
   public void setConcurrReadAccess(boolean pMultithreadContext) {
      fConcurrReadAccesAware = pMultithreadContext;
   }
   
   @Override
   public int getSize() {
      return fSize;
   }
   
   @Override
   public void setSizeByDelta(int pDelta) {
      // An unknown size stays unknown instead of drifting. Otherwise the delta is applied, for
      // example 10 with a delta of -1 gives 9.
      if(fSize == -1) {
         return;
      }
      fSize += pDelta;
      // Only a persisted size makes the record dirty. Otherwise the count changes in memory only.
      if(getTreeStorageConfig().isSizeStored()) {
         setDirty();
      }
   }

   @Override
   public void setSize(int pComputedSize) {
      // Unlike setSizeByDelta, this also replaces an unknown (-1) size with the computed count.
      fSize = pComputedSize;
      if(getTreeStorageConfig().isSizeStored()) {
         setDirty();
      }
   }

   @Override
   public ITreeNodeProvider<K,V> loadRoot() {
      // A null return tells the tree it is empty.
      if(!fRootEntry.isValid()) return null;
      ValueTreeNode<?,K,V> vResult = getDb().loadValue(fRootEntry);
      // A value loaded from storage has no tree link, and the node's getSize and getKey need one,
      // so it is attached before being returned.
      vResult.initNode(this);
      return vResult;
   }
   
   @Override
   public void setRoot(ITreeNodeProvider<K,V> pNewRoot) {
      // Takes the identity of the record that owns the new root node and copies it into the
      // existing ValueRID object.
      fRootEntry.copyFrom(((IValueOwner)pNewRoot).getRecord().getIdentity());
      setDirty();
   }

   @Override
   public ITreeRakeProvider<K,V> createRakeAsRoot(ITreeNodeProvider<K,V> pFirstChild) {
      IDatabase vDb = getDb(); 
      IRecordStruct<IValue<?>> vRec = vDb.newRecord(getTreeStorageConfig().getClusterRakes());
      ValueTreeRake<K,V> vNewRake = new ValueTreeRake<>(this, vRec);
      vRec.setValue(vNewRake);
      // The record must have its id before that id is copied into the root entry. The rake itself
      // was already queued for save by the ValueTreeNode constructor.
      vDb.enforceRid(vRec);
      fRootEntry.copyFrom(vRec.getIdentity());
      // The first child becomes entry 0, keyed by that child's first key.
      vNewRake.addChild(0, pFirstChild.getKey(0), pFirstChild);
      setDirty();
      // On ne sauve pas ici. Le record de l'arbre s'occupera d'appeler saveSubRecord() après l'insertion en bd.
      return vNewRake;
   }
   
   @Override
   public ITreeSlotProvider<K,V> createSlotAsRoot() {
      IDatabase vDb = getDb(); 
      IRecordStruct<IValue<?>> vRec = vDb.newRecord(getTreeStorageConfig().getClusterSlots());
      ValueTreeSlotKV<K,V> vNewSlot = new ValueTreeSlotKV<>(this, vRec);
      vRec.setValue(vNewSlot);
      vDb.enforceRid(vRec);
      fRootEntry.copyFrom(vRec.getIdentity());
      setDirty();
      // On ne sauve pas ici. Le record de l'arbre s'occupera d'appeler saveSubRecord() après l'insertion en bd.
      return vNewSlot;
   }

   @Override
   public boolean isTreeDirty() {
      // Pending node records count as dirty even when the root id and size are unchanged.
      return fNodesToSave != null || fNodesToDelete != null || isDirty();
   }
   
   @Override
   public int getDefaultRakeCapacity() {
      return getTreeStorageConfig().getRakeCapacity();
   }

   @Override
   public int getDefaultSlotCapacity() {
      return getTreeStorageConfig().getSlotCapacity();
   }

   
   // api Container(IRecordStruct) IValueSubRecord 
   
   @Override
   public void saveSubRecord() {
      // Deletions run before saves, and each list is dropped once it has been processed.
      if(fNodesToDelete != null) {
         for(IRecordStruct<?> vRec : fNodesToDelete) {
            vRec.delete();
         }
         fNodesToDelete = null;
      }
      if(fNodesToSave != null) {
         for(IRecordStruct<?> vRec : fNodesToSave) {
            vRec.save();
         }
         fNodesToSave = null;
      }
   }

   @Override
   public void onSubRecordDirty() {
   }

   @Override
   public void onSubrecordRidChanged(IRecordStruct<IValue<?>> pRecord) {
   }
   
   // implem interne
   
   public ITreeStorageConfig getTreeStorageConfig() {
      return fStruct.getTreeConfig();
   }
   
   public void addNodeDirty(IRecordStruct<?> pNode) {
      // Only the first queued node creates the list and enlists this value with the owning record.
      // Later calls just append. The assert forbids queuing the same record twice.
      if(fNodesToSave == null) {
         fNodesToSave = new ArrayList<>();
         ((IRecordStruct.IRecordStructInternal)getRecord()).addSubRecordDirty(this);
      }
      assert !fNodesToSave.contains(pNode);
      fNodesToSave.add(pNode);
   }
   
   public void addNodeToDelete(IRecordStruct<?> pNode) {
      // Le noeud a supprimer est retire de la liste des noeuds a sauver, puis ajoute a la liste des noeuds a supprimer.
      if(fNodesToSave != null) {
         // Matches by identity (==) and removes the first match only.
         for(int i = 0; i < fNodesToSave.size(); i++ ) {
            if(fNodesToSave.get(i) == pNode) {
               fNodesToSave.remove(i);
               break;
            }
         }
      }
      if(fNodesToDelete == null) {
         fNodesToDelete = new ArrayList<>();
         // Enlisting also happens when only deletions are pending. The empty save list it creates
         // keeps a later addNodeDirty from enlisting a second time.
         if(fNodesToSave == null) {
            fNodesToSave = new ArrayList<>();
            ((IRecordStruct.IRecordStructInternal)getRecord()).addSubRecordDirty(this);
         }
      }
      fNodesToDelete.add(pNode);
   }
      
   @Override
   protected void unsetDirty() {
      super.unsetDirty();
      // Pending node work is dropped together with the dirty flag. onPersist calls this after a
      // save.
      fNodesToSave = null;
      fNodesToDelete = null;
   }

   @Override
   public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
      // After a save, the state is reset. When the value is removed from its record, the root
      // record and any queued nodes are deleted, the root id's cluster position is set to -1, and
      // the map view is released.
      if(pStep.isAfterSave()) {
         unsetDirty();
      } else if(pRemovedValue) {
         if(fRootEntry.isValid()) {
            IRecordStruct<IValue<?>> vRec = (IRecordStruct<IValue<?>>)getDb().load(fRootEntry);
            vRec.delete();
            fRootEntry.clusterPosition = -1;
         }
         if(fNodesToDelete != null) {
            for(IRecordStruct<?> vRec : fNodesToDelete) {
               vRec.delete();
            }
         }
         fPojo = null;
         fNodesToSave = null;
         fNodesToDelete = null;
      }
   }
   
   @Override
   public <RET extends IValue<SortedMap<K, V>>> RET copyFrom(IValue<?> pFromValue, 
         CopyObjective pObjective) {
      ValueTree<?, ?> vFrom = (ValueTree<?, ?>)pFromValue;
      // Copies only the root id (through ValueRID.copy with the same objective) and the size. The
      // node records themselves are not duplicated.
      this.fRootEntry = (ValueRID)vFrom.fRootEntry.copy(this,pObjective);
      this.fSize = vFrom.fSize;
      return(RET)this;
   }
   
   @Override
   public IValueVisitor.Result accept(IValueVisitor pVisitor) {
      IValueVisitor.Result vResult = pVisitor.visitValue(this);
      // The root id is visited only when the visitor chose to continue, and a stop coming from it
      // ends the walk.
      if(vResult == IValueVisitor.Result.gotoNext && fRootEntry != null)
         if(fRootEntry.accept(pVisitor)
               == IValueVisitor.Result.stopVisiting)
            return IValueVisitor.Result.stopVisiting;
      return vResult.returnResult();
   }
   
   @Override
   public void writeValue(IStructWriter pWriter) {
      pWriter.startValue(getStruct(), FIXED_SER_LENGTH);
      pWriter.addAsValueOrNull(fRootEntry);
      // Writes -1 when the size is not stored, which matches the reading constructor.
      pWriter.addAsInteger(getTreeStorageConfig().isSizeStored() ? fSize : -1);
      pWriter.endValue(getStruct());
   }
}
