/*
 * Set that records removals after startRecording and returns the removed original elements until
 * resetRecording.
 */
package eu.velvevo.orient.utils;

import java.util.Iterator;
import java.util.Set;

public interface IRecordableSet<E> extends Set<E> {
  public void startRecording();

  public void resetRecording();

  public Iterator<E> getRemovedOriginalEntries();
}
