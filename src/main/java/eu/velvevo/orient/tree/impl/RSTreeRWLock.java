/*
 * Wraps the map operations of RSTree in a read-write lock with a timeout. Reads take the shared
 * lock, while put, remove, putAll and clear take the exclusive one. A low-memory notification from
 * OrientDB's memory watchdog sets a flag, and the balancing layout frees memory at the next lock
 * release, between slots during long scans, or at once if the listener gets a shared lock without
 * waiting. Entry iterators lock each hasNext and next call separately.
 */
package eu.velvevo.orient.tree.impl;

import com.orientechnologies.common.concur.resource.OSharedResourceExternalTimeout;
import com.orientechnologies.orient.core.memory.OMemoryWatchDog;

import eu.velvevo.orient.tree.provider.ITreeProvider;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * Extension of {@link RSTree} which ensures concurrent thread and memory safety using a {@link Lock} class.
 * Also frees memory on low memory notifications (using a {@link OMemoryWatchDog} listener).
 *
 */
public class RSTreeRWLock<K,V> extends RSTree<K, V> implements OMemoryWatchDog.Listener {
	
	//free memory flag. set to true when system start to reach free memory shortage
	protected AtomicBoolean fNeedFreeMemory = new AtomicBoolean(false);
	
	//lock
	protected Lock fLock;
	
	/**
	 * Adds a non-waiting read attempt, and checks the memory flag before each release so freeing
	 * happens while the lock is still held.
	 */
	protected class Lock extends OSharedResourceExternalTimeout{

		public Lock(int pTimeout) {
			super(pTimeout);
		}
		
		public boolean tryAcquireSharedLock() {
			// Returns false at once instead of waiting for the timeout.
			return lock.readLock().tryLock();
		}
		
		@Override
		public void releaseSharedLock() {
			// Must run before the release, since freeMemoryIfNeeded asserts that a lock is held.
			if(fNeedFreeMemory.get()) freeMemoryIfNeeded();
			super.releaseSharedLock();
		}
		
		@Override
		public void releaseExclusiveLock() {
			if(fNeedFreeMemory.get()) freeMemoryIfNeeded();
			super.releaseExclusiveLock();
		}
		
		public boolean isLockHold() {
			// The read and write hold counts of ReentrantReadWriteLock are per thread, so this
			// reports only the calling thread's holds.
			return ((ReentrantReadWriteLock)lock).getReadHoldCount() > 0 || ((ReentrantReadWriteLock)lock).getWriteHoldCount() > 0;
		}
	}
	
	public RSTreeRWLock(ITreeProvider<K, V> pProvider) {
		// Uses the default comparator and layout with a lock timeout of 5000.
		this(pProvider, null, null, 5000);
	}
	
	public RSTreeRWLock(ITreeProvider<K, V> pProvider, Comparator<? super K> pComparator, IBalancingLayout pBalancingLayout, int pLockTimeout) {
		super(pProvider, pComparator, pBalancingLayout);
		// Assigned after the superclass constructor has loaded the root, so nothing reached from
		// that constructor may use fLock.
		fLock = new Lock(pLockTimeout);
	}
	
	@Override
	public boolean isThreadSafe() {
		return true;
	}
	
	@Override
	public boolean isEmpty() {
		fLock.acquireSharedLock();
		try{
			return super.isEmpty();
		}
		finally{
			fLock.releaseSharedLock();
		}
	}
	
	@Override
	public int size() {
		fLock.acquireSharedLock();
		try{
			int vSize = fProvider.getSize();
			if(vSize >= 0) return vSize;
			vSize = 0;
			for(RSTreeSlot<K, V> vSlot = findFirstSlot(); vSlot != null; vSlot = vSlot.findRightSlot()){
				vSize += vSlot.getSize();
				// Checks the memory flag after each slot so a long count can free memory partway
				// through.
				freeMemoryIfNeeded();
			}
			fProvider.setSize(vSize);
			return vSize;
		}
		finally{
			fLock.releaseSharedLock();
		}
	}
	
	@Override
	public Set<Map.Entry<K,V>> entrySet() {
		fLock.acquireSharedLock();
		try{
			EntrySet vResult = fEntrySet;
			// Fills the field shared with RSTree, so the base class's unlocked entry set is never
			// created here; the lock only guards creating the view, and iteration locks itself.
			return (vResult != null) ? vResult : (fEntrySet = new EntrySetConcurrent());
		}
		finally{
			fLock.releaseSharedLock();
		}
	}
	
	@Override
	public Set<K> keySet() {
		fLock.acquireSharedLock();
		try{
			// AbstractMap builds this view over entrySet(), so reads through it go through the
			// locking iterator.
			return super.keySet();
		}
		finally{
			fLock.releaseSharedLock();
		}
	}
	
	@Override
	public Collection<V> values() {
		fLock.acquireSharedLock();
		try{
			return super.values();
		}
		finally{
			fLock.releaseSharedLock();
		}
	}
	
	@Override
	public V get(Object pKey) {
		fLock.acquireSharedLock();
		try{
			return super.get(pKey);
		}
		finally{
			fLock.releaseSharedLock();
		}
	}
	
	@Override
	public boolean containsKey(Object pKey) {
		fLock.acquireSharedLock();
		try{
			return super.containsKey(pKey);
		}
		finally{
			fLock.releaseSharedLock();
		}
	}
	
	@Override
	public boolean containsValue(Object pValue) {
		fLock.acquireSharedLock();
		try{
			// Calls entrySet and the iterator while already holding the shared lock, which
			// therefore has to be reentrant.
			Iterator<Map.Entry<K, V>> i = entrySet().iterator();
			if(pValue == null) {
				while(i.hasNext()){
					Map.Entry<K, V> e = i.next();
					if(e.getValue()==null) return true;
					freeMemoryIfNeeded();
				}
			} else {
				while(i.hasNext()){
					Map.Entry<K, V> e = i.next();
					if(pValue.equals(e.getValue())) return true;
					freeMemoryIfNeeded();
				}
			}
			return false;
		}
		finally {
			fLock.releaseSharedLock();
		}
	}
	
	@Override
	public V put(K pKey, V pValue){
		fLock.acquireExclusiveLock();
		try{
			return super.put(pKey, pValue);
		}
		finally{
			fLock.releaseExclusiveLock();
		}
	}
	
	@Override
	public V remove(Object pKey) {
		fLock.acquireExclusiveLock();
		try{
			return super.remove(pKey);
		}
		finally{
			fLock.releaseExclusiveLock();
		}
	}
	
	@Override
	public void putAll(Map<? extends K, ? extends V> pM) {
		fLock.acquireExclusiveLock();
		try{
			super.putAll(pM);
		}
		finally{
			fLock.releaseExclusiveLock();
		}
	}
	
	@Override
	public void clear (){
		fLock.acquireExclusiveLock();
		try {
			super.clear();
		}
		finally{
			fLock.releaseExclusiveLock();
		}
	}
	
	@Override
	public String toString() {
		fLock.acquireSharedLock();
		try{
			return super.toString();
		}
		finally{
			fLock.releaseSharedLock();
		}
	}
	
	public void memoryUsageLow(long pFreeMemory, long pFreeMemoryPercentage) {
		// The flag is set first so that, even if the lock is busy, the next lock release frees
		// memory.
		fNeedFreeMemory.set(true);
		// Avoids blocking the watchdog's thread when a writer holds the lock.
		if(fLock.tryAcquireSharedLock()) {
			try{
				freeMemoryIfNeeded();
			}finally{
				fLock.releaseSharedLock();
			}	
		}	
	}
	
	protected void freeMemoryIfNeeded(){
		assert fLock.isLockHold();
		// compareAndSet lets only one caller act on each notification and clears the flag in the
		// same step.
		if(fNeedFreeMemory.compareAndSet(true, false)) {
			fBalancingLayout.freeMemory(fRoot, 0.5F);
		}
	}
	
	protected class EntrySetConcurrent extends EntrySet{

		@Override
		public Iterator<Map.Entry<K, V>> iterator() {
			return new IteratorEntryConcurrent();
		}
		
	}
	
	/**
	 * Between locked calls, writers may change the tree.
	 */
	protected class IteratorEntryConcurrent extends IteratorEntry{

		@Override
		public Map.Entry<K, V> next() {
			fLock.acquireSharedLock();
			try{
				return super.next();
			}
			finally {
				fLock.releaseSharedLock();
			}
		}
		

		@Override
		public boolean hasNext() {
			fLock.acquireSharedLock();
			try{
				return super.hasNext();
			}
			finally {
				fLock.releaseSharedLock();
			}
		}
		
	}
	
}
