/*
 * Inner node of the tree, made of parallel lists: key i belongs to the child record id at index i.
 * It loads children, creates child rakes or slots as new records at a given offset, and merges or
 * rebalances entries with sibling rakes by moving key and id pairs together. It is persisted as
 * the key list followed by the id list. When removed from its record, it deletes every child
 * record.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueListRID;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.tree.provider.ITreeNodeProvider;
import eu.velvevo.orient.tree.provider.ITreeRakeProvider;
import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

import java.util.List;

public class ValueTreeRake<K,V> extends ValueTreeNode<ValueTreeRake<K,V>, K,V> implements ITreeRakeProvider<K, V> {
   
   /**
    * Child record ids, always changed at the same offsets as fKeys.
    */
   protected ValueListRID fSubNodes;
   
   public ValueTreeRake(ValueTree<K,V> pTree, IValueOwner pOwner) {
      super(pTree, pOwner);
      int vCapacity = pTree.getDefaultRakeCapacity(); 
      // Both lists are created with the configured rake capacity.
      fKeys = pTree.getTreeStorageConfig().getKeysStruct().newValue(vCapacity, this);
      fSubNodes = new ValueListRID(vCapacity, this);
   }
   
   public ValueTreeRake(StructReader pReader, IValueOwner pOwner) {
      super(pOwner, false);
      // Pushing this rake as owner makes it the owner of the nested lists being read. They are
      // read keys first, then ids, as writeValue writes them.
      pReader.pushOwner(this);
      fKeys = (IValueList<K>)pReader.getAsValue();
      fSubNodes = (ValueListRID)pReader.getAsValue();
      pReader.popOwner();
   }
   
   @Override
   public IStruct getStruct() { return TypesBase.TREE_RAKE; }

   @Override
   public boolean isRake() {
      return true;
   }
   
   @Override
   public void remove(int pOffset) {
      fKeys.remove(pOffset);
      fSubNodes.remove(pOffset);
   }
   
   @Override
   public float getFillRate() {
      // For example, 6 keys with a capacity of 8 give 0.75.
      return (float) fKeys.size() / fTree.getDefaultRakeCapacity();
   }

   @Override
   public boolean adoptAllEntriesFromLeft(ITreeNodeProvider<K,V> pLeftNodeToKill) {
      ValueTreeRake<K,V> vOther = (ValueTreeRake<K,V>)pLeftNodeToKill;
      // A merge is refused when the combined count reaches capacity, for example 3 + 5 with a
      // capacity of 8. Left entries go in front, which keeps the key order. The source is not
      // emptied here.
      if(fKeys.size() + vOther.getSize() >= fTree.getDefaultRakeCapacity()) return false;
      fKeys.addAll(0, vOther.fKeys);
      fSubNodes.addAll(0, vOther.fSubNodes);
      return true;
   }

   @Override
   public boolean adoptAllEntriesFromRight(ITreeNodeProvider<K,V> pRightNodeToKill) {
      ValueTreeRake<K,V> vOther = (ValueTreeRake<K,V>)pRightNodeToKill;
      // The same rule as the left merge applies, but the right node's entries are appended at the
      // end.
      if(fKeys.size() + vOther.getSize() >= fTree.getDefaultRakeCapacity()) return false;
      fKeys.addAll(vOther.fKeys);
      fSubNodes.addAll(vOther.fSubNodes);
      return true;
   }

   @Override
   public int adoptEntriesFromLeft(ITreeNodeProvider<K,V> pLeftNode, float pTargetFillRate) {
      ValueTreeRake<K,V> vOther = (ValueTreeRake<K,V>)pLeftNode;
      int vTargetSize = (int)(fTree.getDefaultRakeCapacity() * pTargetFillRate);
      
      int vOtherSize = vOther.getSize();
      // The rake is filled up to floor(capacity × rate) while at least one entry stays in the
      // donor. For example, capacity 10, rate 0.5, own 2 and left 6 give min(5 − 2, 5) = 3, so the
      // last 3 left entries move to the front. A result of zero or less moves nothing.
      int vRecordsToMove = Math.min(vTargetSize - fKeys.size(), vOtherSize - 1); // toujours au moins un record qui reste dans le left.
      
      if(vRecordsToMove > 0) {
         // Tail views of the donor's lists. Clearing them after the copy removes the moved entries
         // from the donor, as with java.util.List subList views.
         List<K> vOtherKeys = vOther.fKeys.subList(vOtherSize - vRecordsToMove, vOtherSize);
         List<ORID> vOtherSubNodes = vOther.fSubNodes.subList(vOtherSize - vRecordsToMove, vOtherSize);
         
         fKeys.addAll(0, vOtherKeys);
         fSubNodes.addAll(0, vOtherSubNodes);
         
         // On vide la source apres ajout
         vOtherKeys.clear();
         vOtherSubNodes.clear();
      }
      return vRecordsToMove;
   }

   @Override
   public int adoptEntriesFromRight(ITreeNodeProvider<K,V> pRightNode, float pTargetFillRate) {
      ValueTreeRake<K,V> vOther = (ValueTreeRake<K,V>)pRightNode;
      int vTargetSize = (int)(fTree.getDefaultRakeCapacity() * pTargetFillRate);
      
      int vOtherSize = vOther.getSize();
      // Same formula as adoptEntriesFromLeft, but the right node's first entries are appended at
      // the end.
      int vRecordsToMove = Math.min(vTargetSize - fKeys.size(), vOtherSize - 1); // toujours au moins un record qui reste dans le right.
      
      if(vRecordsToMove > 0) {
         List<K> vOtherKeys = vOther.fKeys.subList(0, vRecordsToMove);
         List<ORID> vOtherSubNodes = vOther.fSubNodes.subList(0, vRecordsToMove);
         
         fKeys.addAll(vOtherKeys);
         fSubNodes.addAll(vOtherSubNodes);

         // On vide la source apres ajout
         vOtherKeys.clear();
         vOtherSubNodes.clear();
      }
      return vRecordsToMove;
   }

   @Override
   public ITreeNodeProvider<K,V> loadNode(int pOffset) {
      ORID vId;
      // Reads the child id under the list's lock when concurrent-read mode needs it.
      if(fTree.fConcurrReadAccesAware && !fSubNodes.isConcurrentReadAccessAware()) {
         synchronized(fSubNodes) {
            vId = fSubNodes.get(pOffset);
         }
      } else {
         vId = fSubNodes.get(pOffset);
      }
      // The loaded child is linked to this tree before it is used.
      ValueTreeNode<?, K, V> vNode = getDb().loadValue(vId);
      vNode.initNode(fTree);
      return vNode;
   }

   @Override
   public ITreeRakeProvider<K,V> insertNewRake(int pOffset) {
      // Returns null when the rake is full, without creating any record.
      if(fKeys.size() >= fTree.getDefaultRakeCapacity()) return null;
      
      IDatabase vDb = getDb(); 
      IRecordStruct<IValue<?>> vRec = vDb.newRecord(fTree.getTreeStorageConfig().getClusterRakes());
      ValueTreeRake<K,V> vNewRake = new ValueTreeRake<>(fTree, vRec);
      vRec.setValue(vNewRake);
      vDb.enforceRid(vRec);
      
      // The new child's id gets a null key at the same offset. updateKey fills that key in later.
      fKeys.add(pOffset, null);
      fSubNodes.add(pOffset, vRec.getIdentity());
      return vNewRake;
   }
   
   @Override
   public ITreeSlotProvider<K,V> insertNewSlot(int pOffset) {
      // Returns null when the rake is full, and in that case no slot record is created.
      if( fKeys.size() >= fTree.getDefaultRakeCapacity()) return null;
      
      IDatabase vDb = getDb(); 
      IRecordStruct<IValue<?>> vRec = vDb.newRecord(fTree.getTreeStorageConfig().getClusterSlots());
      ValueTreeSlotKV<K, V> vNewSlot = new ValueTreeSlotKV<>(fTree, vRec);
      vRec.setValue(vNewSlot);
      vDb.enforceRid(vRec);

      fKeys.add(pOffset, null);
      fSubNodes.add(pOffset, vRec.getIdentity());      
      return vNewSlot;
   }
   
   @Override
   public boolean updateKey(int pOffset, K pKey) {
      fKeys.set(pOffset, pKey);
      return true;
   }
   
   
   @Override
   public void deleteNode() {
      super.deleteNode();
      // The child ids are cleared as well, after the base class has queued this record and emptied
      // the keys.
      fSubNodes.clear();
   }

   @Override
   public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
      // The key list gets each persist step first.
      fKeys.onPersist(pStep, pRecord, pRemovedValue);
      if(pStep.isAfterSave()) {
         unsetDirty();
      } else if(pRemovedValue) {
         // Removing this value deletes every child record it references.
         for(ORID vRid : fSubNodes) {
            IRecordStruct<IValue<?>> vRec = (IRecordStruct<IValue<?>>)getDb().load(vRid);
            vRec.delete();
         }
      }
   }
   
   @Override
   public IValueVisitor.Result accept(IValueVisitor pVisitor) {
      IValueVisitor.Result vResult = pVisitor.visitValue(this);
      if(vResult == IValueVisitor.Result.gotoNext) {
         if(fKeys.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
         if(fSubNodes.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      }
      return vResult.returnResult();
   }

   @Override
   public void writeValue(IStructWriter pWriter) {
      pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_3_BYTES);
      pWriter.addAsValueOrNull(fKeys);
      pWriter.addAsValueOrNull(fSubNodes);
      pWriter.endValue(getStruct());
   }
   
   public void addChild(int pOffset, K pKey, ITreeNodeProvider<K, V> pNode) {
      // Keeps the key and the child id at the same offset. createRakeAsRoot uses this to install
      // the first child.
      fKeys.add(pOffset, pKey);
      fSubNodes.add(pOffset, ((ValueTreeNode<?,K, V>)pNode).getRecord().getIdentity());      
   }
   
}
