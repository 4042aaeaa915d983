/*
 * Gives the locked read-only collection wrapper the Set type, adding no behaviour of its own.
 */
package eu.velvevo.orient.utils;

import java.util.Set;
import java.util.concurrent.locks.Lock;

public class ReadOnlySynchSet<E> extends ReadOnlySynchCollection<E> implements Set<E> {

  public ReadOnlySynchSet(Set<E> pSet, Lock pLock) {
    super(pSet, pLock);
  }

}
