/*
 * Implements a sorted map over tree nodes supplied by a provider. The constructor loads or creates
 * a root node, either a rake or a slot. Lookups descend from the root to the slot covering a key,
 * and the slot's indexOf offset drives get, put and remove. The provider caches the entry count,
 * and a negative cached count means unknown, so it is recomputed by walking slots left to right.
 * When a slot cannot take an entry, put hands it to the balancing layout, and iteration walks the
 * same slot chain, skipping empty slots.
 */
package eu.velvevo.orient.tree.impl;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.tree.provider.ITreeNodeProvider;
import eu.velvevo.orient.tree.provider.ITreeProvider;
import eu.velvevo.orient.tree.provider.ITreeRakeProvider;
import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;

/**
 * Java {@link SortedMap} interface implementation for {@link ITreeProvider} providers.
 * 
 * This implementation is not thread safe..!
 * 
 * The real navigation into the tree is done using RSTreeSlot, RSTreeRake and RSTreeNode classes.
 * 
 * @see eu.velvevo.orient.tree.provider.ITreeProvider
 *
 * @param K is the type of key 
 * @param V is the type of value
 */
public class RSTree<K,V> extends AbstractMap<K, V> implements SortedMap<K, V>  {
	
	/**
	 * Casts the first key to Comparable, so without a supplied comparator keys must be mutually
	 * comparable or a ClassCastException follows.
	 */
	protected static final Comparator DEFAULT_COMPARATOR = new Comparator() {
		
		@Override
		public int compare(Object pKey1, Object pKey2) {
			return ((Comparable)pKey1).compareTo(pKey2);
		}
		
	};
	
	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null are not.
	 */
	protected static final boolean valEquals(Object pValue1, Object pValue2) {
		return pValue1 == null ? pValue2 == null : pValue1.equals(pValue2);
	}
	
	//the ordering comparator
	protected final Comparator<? super K> fComparator;
	
	//the data provider
	protected ITreeProvider<K, V> fProvider;
	
	//the tree root node
	protected RSTreeNode<K, V> fRoot;
	
	//the EntrySet
	protected EntrySet fEntrySet;
		
	/**
	 * Transient modification counter, compared by the {@link Iterator} to fail fast.  
	 */
	protected transient int fModCount;
	
	/**
	 * Balancing layout aims to optimize issues (reorganization and expansion) when inserting new entries
	 */
	protected IBalancingLayout fBalancingLayout;
	
	/**
	 * Create a new {@link RSTree}
	 * @param pProvider
	 */
	public RSTree(ITreeProvider<K, V> pProvider) {
		this(pProvider, null, null);
	}
	
	/** 
	 * Create a new {@link RSTree}
	 * @param pProvider
	 * @param pComparator
	 * @param pBalancingLayout
	 */
	public RSTree(ITreeProvider<K, V> pProvider, Comparator<? super K> pComparator, IBalancingLayout pBalancingLayout) {
		fProvider = pProvider; 
		// isThreadSafe runs while the constructor is still executing, so an override must not
		// depend on subclass fields.
		fProvider.setConcurrReadAccess(isThreadSafe());
		fComparator = pComparator != null ? pComparator : DEFAULT_COMPARATOR;
		fBalancingLayout = pBalancingLayout != null ? pBalancingLayout : new BalancedLayout();
		// Runs last so comparator and layout are set before node objects receive a reference to
		// this tree.
		loadRoot();
	}
	
	public IBalancingLayout getBalancingLayout() {
		return fBalancingLayout;
	}
	
	public boolean isThreadSafe() {
		return false;
	}
	
	public ITreeProvider<K, V> getProvider() {
		return fProvider;
	}
	
	@Override
	public int size() {
		// A negative cached count means unknown: slots are summed left to right (sizes 3, 0, 2
		// give 5) and the total is cached.
		int vSize = fProvider.getSize();
		if(vSize >= 0) return vSize;
		vSize = 0;
		for(RSTreeSlot<K, V> vSlot = findFirstSlot(); vSlot != null; vSlot = vSlot.findRightSlot()){
			vSize += vSlot.getSize();
		}
		fProvider.setSize(vSize);
		return vSize;
	}
	
	@Override
	public boolean isEmpty() {
		// Without a known count it stops at the first non-empty slot instead of counting
		// everything.
		int vSize = fProvider.getSize();
		if(vSize > 0) return false;
		if(vSize == 0) return true;
		RSTreeSlot<K, V> vSlot;
		for(vSlot = findFirstSlot(); vSlot != null && vSlot.getSize()==0; vSlot = vSlot.findRightSlot()){}
		return vSlot == null;
	}
	
	@Override
	public Set<Map.Entry<K,V>> entrySet() {
		EntrySet vResult = fEntrySet;
		// Created lazily once and reused on later calls.
		return (vResult != null) ? vResult : (fEntrySet = new EntrySet());
	}
	
	@Override
	public V get(Object pKey) {
		// A null slot means no slot covers the key, so it is absent.
		RSTreeSlot<K, V> vSlot = fRoot.findSlot(pKey);
		return vSlot != null ? vSlot.get(pKey) : null;
	}
	
	@Override
	public boolean containsKey(Object pKey) {
		RSTreeSlot<K, V> vSlot = fRoot.findSlot(pKey);
		return vSlot != null ? vSlot.indexOf(pKey)<0 ? false : true : false;
	}
	
	@Override
	public V put(K pKey, V pValue) {
		RSTreeSlot<K, V> vSlot = fRoot.findSlot(pKey);
		// When no slot covers the key, it goes into the leftmost slot at the insertion point
		// indexOf reports there.
		if(vSlot == null) {
			vSlot = fRoot.findFirstSlot();
		}
		ITreeSlotProvider<K, V> vSlotProvider = vSlot.getProvider();
		// A non-negative offset is an existing entry; a negative one encodes the insertion point
		// as -(point)-1, so -3 inserts at 2.
		int vCurrentOffset = vSlot.indexOf(pKey);
		V vOldValue = vCurrentOffset >= 0 ? vSlotProvider.getValue(vCurrentOffset) : null;
		boolean vResult;
		if(vCurrentOffset >= 0) {
			vResult = vSlot.replace(vCurrentOffset, pKey, pValue);
		} else {
			vResult = vSlot.insert(-vCurrentOffset -1, pKey, pValue);
		}
		// A false result means the slot had no room; the layout gets the raw offset, so it can
		// tell a replace from an insert.
		if(!vResult) {
			fBalancingLayout.addSpaceAndPut(vSlot, vCurrentOffset, pKey, pValue);
		}
		// Only a new key changes the count; replacing a value leaves it unchanged.
		if(vCurrentOffset < 0) fProvider.setSizeByDelta(1);
		return vOldValue;
	}
	
	@Override
	public V remove(Object pKey) {
		RSTreeSlot<K, V> vSlot = fRoot.findSlot(pKey);
		if(vSlot == null) return null;
		int vOffset = vSlot.indexOf(pKey);
		if(vOffset < 0) return null;
		ITreeSlotProvider<K, V> vSlotProvider = vSlot.getProvider();
		V vOldValue = vSlotProvider.getValue(vOffset);
		vSlot.removeEntry(vOffset);
		fProvider.setSizeByDelta(-1);
		return vOldValue;
	}
	
	@Override
	public void clear() {
		// Entry by entry, so the emptied nodes are deleted. AbstractMap.clear would loop through EntrySet.clear.
		for(K vKey = firstKey(); vKey != null; vKey = firstKey()) remove(vKey);
	}
	
	@Override
	public Comparator<? super K> comparator() {
		return fComparator;
	}
	
	@Override
	public K firstKey() {
		RSTreeSlot<K, V> vSlot;
		// Slots can hold zero entries, so empty ones are skipped; on an empty map this returns
		// null, which clear uses to stop.
		for(vSlot = findFirstSlot(); vSlot != null && vSlot.getSize()==0; vSlot = vSlot.findRightSlot()){}
		return vSlot != null ? vSlot.getKey(0) : null;
	}
	
	@Override
	public K lastKey() {
		RSTreeSlot<K, V> vSlot;
		// Mirrors firstKey from the right end via findLeftSlot, taking the slot's last offset,
		// size-1.
		for(vSlot = findLastSlot(); vSlot != null && vSlot.getSize()==0; vSlot = vSlot.findLeftSlot()){}
		return vSlot != null ? vSlot.getKey(vSlot.getSize()-1) : null;
	}

	@Override
	public SortedMap<K, V> subMap(K pFromKey, K pToKey) {
		throw new ScException("not implemented");
	}
	
	@Override
	public SortedMap<K, V> headMap(K pToKey) {
		throw new ScException("not implemented");
	}
	
	@Override
	public SortedMap<K, V> tailMap(K pFromKey) {
		throw new ScException("not implemented");
	}
	
	protected RSTreeSlot<K, V> findFirstSlot() {
		return fRoot.findFirstSlot();
	}
	
	protected RSTreeSlot<K, V> findSlot(Object pKey) {
		return fRoot.findSlot(pKey);
	}
	
	protected RSTreeSlot<K, V> findLastSlot() {
		return fRoot.findLastSlot();
	}
	
	protected void loadRoot(){
		// Reuses the root the provider has stored, or creates an empty slot as root when there is
		// none.
		ITreeNodeProvider<K, V> vRoot = fProvider.loadRoot();
		if(vRoot == null) vRoot = fProvider.createSlotAsRoot();
		setRootNode(vRoot);
	}
	
	protected void createSlotAsRoot(){
		ITreeNodeProvider<K, V> vRoot = fProvider.createSlotAsRoot();
		setRootNode(vRoot);
	}
	
	/**
	 * Adds a level: the given node becomes child 0 of a new rake that is now the root.
	 */
	protected void createRakeAsRoot(RSTreeNode<K, V> pChild){
		ITreeRakeProvider<K, V> vRoot = fProvider.createRakeAsRoot(pChild.getProvider());
		fRoot = new RSTreeRake<K,V>(this, vRoot, pChild);
		pChild.setParent((RSTreeRake)fRoot, 0);
	}
	
	protected void setRootNode(ITreeNodeProvider<K, V> pRootProvider) {
		// Chooses the wrapper class from the provider's isRake flag.
		if(pRootProvider.isRake()) {
			fRoot = new RSTreeRake<K, V>(this, (ITreeRakeProvider<K, V>) pRootProvider);
		} else {
			fRoot = new RSTreeSlot<K,V>(this, (ITreeSlotProvider<K, V>) pRootProvider);
		}
	}
	
	/**
	 * Unlike setRootNode, also records the new root with the provider.
	 */
	protected void setRoot(RSTreeNode<K, V> pNode){
		fRoot = pNode;
		fProvider.setRoot(pNode.getProvider());
	}
	
	/**
	 * The cursor is a slot and an offset; the offset starts at -1 because hasNext itself advances
	 * it, so callers must call hasNext exactly once before each next.
	 */
	protected abstract class IteratorBase<T> implements Iterator<T> {
		
		protected RSTreeSlot<K, V> fSlot;
		protected int fOffset = -1;
		protected int fExpectedModCount;
		
		public IteratorBase() {
			fExpectedModCount = fModCount;
			fSlot = findFirstSlot();
		}

		public boolean hasNext() {
			if(fSlot == null) return false;
			if(++fOffset < fSlot.getSize()) {
				return true;
			} else {
				// Moving to the next slot restarts at offset 0 and skips slots with no entries.
				fOffset = 0;
				do {
					fSlot = fSlot.findRightSlot();
					if(fSlot == null) return false;
				} while(fSlot.getSize() <= 0);
				return true;
			}
		}
		
		protected void check() {
			// A null slot means hasNext already ran past the end.
			if(fSlot == null) throw new NoSuchElementException();
			if (fModCount != fExpectedModCount)
	            throw new ConcurrentModificationException();
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * One object is both iterator and entry: next returns this, so a returned entry shows the
	 * values of whatever entry next read most recently.
	 */
	protected class IteratorEntry extends IteratorBase<Map.Entry<K,V>> implements Map.Entry<K, V>{
		
		protected K fKey;
		protected V fValue;

		@Override
		public Map.Entry<K, V> next() {
			check();
			fKey = fSlot.getProvider().getKey(fOffset);
			fValue = fSlot.getProvider().getValue(fOffset);
			return this;
		}
		
		@Override
		public K getKey() {
			return fKey;
		}

		@Override
		public V getValue() {
			return fValue;
		}
		
		@Override
		public V setValue(V value) {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * The hash of the current entry as {@link Map.Entry} defines it, so that maps of equal content
		 * have equal hash codes.
		 */
		@Override
		public int hashCode() {
			return (fKey == null ? 0 : fKey.hashCode()) ^ (fValue == null ? 0 : fValue.hashCode());
		}
		
	}
	
	protected class EntrySet extends AbstractSet<Map.Entry<K,V>>{

		@Override
		public Iterator<Map.Entry<K,V>> iterator() {
			return new IteratorEntry();
		}

		@Override
		public boolean contains(Object pOther) {
			if(!(pOther instanceof Map.Entry)) return false;
			Map.Entry<K, V> vEntry = (Map.Entry)pOther;
			// Membership is a lookup by key followed by a value comparison.
			V vVal = get(vEntry.getKey());
			return (vVal != null && valEquals(vVal, vEntry.getValue()));
		}

		@Override
		public boolean remove(Object pObject) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int size() {
			return RSTree.this.size();
		}

		@Override
		public void clear() {
			RSTree.this.clear();
		}
		
		
		
	}
	
	
}
