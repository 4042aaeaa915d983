/*
 * Base class for tree node values that each live in their own record. It holds the node's key list
 * and a link back to its ValueTree, and it reports its record to that tree whenever it becomes
 * dirty or is deleted. A newly built node registers itself at construction. A node read from
 * storage has no tree until initNode is called, and that call must happen before getSize or
 * getKey.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.tree.provider.ITreeNodeProvider;

/**
 * Noeud de l'arbre, portant le tableau des cles.
 */
public abstract class ValueTreeNode<T,K,V> extends ValueUpdatableAbstract<T> implements ITreeNodeProvider<K, V> {

   protected IValueList<K> fKeys;
   
   protected ValueTree<K,V> fTree;
   
   public ValueTreeNode(ValueTree<K,V> pTree, IValueOwner pOwner) {
      super(pOwner);
      fTree = pTree;
      // A new node's record is queued for saving as soon as the node exists.
      fTree.addNodeDirty(getRecord());
   }
   
   public ValueTreeNode(IValueOwner pOwner, boolean pIsDirty) {
      // The deserializing path leaves fTree null until initNode is called.
      super(pOwner, pIsDirty);
   }

   public void initNode(ValueTree<K,V> pTree) {
      fTree = pTree;
   }
   
   @Override
   public int getSize() {
      // Locks the key list only when the tree is in concurrent-read mode and the list cannot
      // handle that by itself.
      if(fTree.fConcurrReadAccesAware && !fKeys.isConcurrentReadAccessAware()) {
         synchronized(fKeys) {
            return fKeys.size();
         }
      }
      return fKeys.size();
   }
   
   @Override
   public K getKey(int pOffset) {
      assert pOffset >=0 && pOffset < getSize(): "Out of bounds: "+pOffset+"/"+getSize();
      if(fTree.fConcurrReadAccesAware && !fKeys.isConcurrentReadAccessAware()) {
         synchronized(fKeys) {
            return fKeys.get(pOffset);
         }
      }
      return fKeys.get(pOffset);
   }


   
   @Override
   public void deleteNode() {
      // Queues the record for deletion, then empties the keys.
      fTree.addNodeToDelete(getRecord());
      fKeys.clear();
   }
 
   @Override
   public <RET> RET setDirty() {
      // Registration happens only on the clean-to-dirty transition, so the tree's save list never
      // receives a duplicate.
      if(!fDirty) {
         fDirty = true;
         if(fOwner != null) fOwner.setDirty();
         fTree.addNodeDirty(getRecord());
      }

      return(RET)this;
   }
   
   @Override
   public <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, 
         CopyObjective pObjective) {
      throw new ScException("not implemented");
   }
}
