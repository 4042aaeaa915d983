package eu.velvevo.orient.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

/**
 * Set qui permet de garder en mémoire les éléments supprimés, en s'appuyant sur la map sous-jacente ({@link RecordableTreeMap}).
 * <p>
 * {@link #startRecording()} lance l'enregistrement.
 * <p>
 * Permet de récupérer les objets de l'état initial supprimés via {@link #getRemovedOriginalEntries()}
 * <p>
 * {@link #resetRecording()} réinitialise l'enregistrement.
 */
public class RecordableTreeSet<E> extends TreeSet<E> implements IRecordableSet<E> {
  public RecordableTreeSet() {
  }

  public RecordableTreeSet(Collection<? extends E> pC) {
    super(pC);
  }

  public RecordableTreeSet(Comparator<? super E> pComparator) {
    super(pComparator);
  }

  public RecordableTreeSet(SortedSet<E> pS) {
    super(pS);
  }

  /**
   * Recording state lives in the underlying map, so the set starts and resets it there. That map
   * must implement IRecordableMap.
   */
  @Override
  public void startRecording() {
    ((IRecordableMap)m).startRecording();
  }

  @Override
  public void resetRecording() {
    ((IRecordableMap)m).resetRecording();
  }

  @Override
  public Iterator<E> getRemovedOriginalEntries() {
    // A null result means nothing was recorded, and callers then get an empty iterator rather than
    // null.
    Map vRemoved = ((RecordableTreeMap<E, ?>)m).getRemovedEntries();
    if(vRemoved == null) {
      return Collections.EMPTY_LIST.iterator();
    } else {
      // Removed elements are the keys of the removed entries. Their values are ignored.
      return vRemoved.keySet().iterator();
    }
  }
}
