package eu.velvevo.commons.mem;

/**
 * Holder of caches that can be released when the heap runs low.
 */
public interface IMemoryOwner {

  /** Releases what can be released and returns an estimate of the bytes freed. */
  long freeMemory(int pPriority) throws Exception;
}
