/*
 * When the class loads, sets a usage threshold on each heap pool that supports one, has a known
 * max and has no threshold yet. It then listens on the memory bean for threshold-exceeded notices.
 * Each notice asks every owner registered at that moment to free memory, with priority 0.
 */
package eu.velvevo.commons.mem;

import eu.velvevo.commons.log.LogMgr;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.management.NotificationEmitter;

/**
 * Asks the registered memory owners (weakly held) to free memory when a heap pool crosses 80% of its max.
 */
public class MemoryMgr {

  /**
   * The weak set does not keep an owner alive, so an owner dropped elsewhere leaves the set
   * without being unregistered.
   */
  protected static final Set<IMemoryOwner> sOwners = Collections.newSetFromMap(new WeakHashMap<>());

  static {
    for (MemoryPoolMXBean vPool : ManagementFactory.getMemoryPoolMXBeans()) {
      long vMax = vPool.getUsage().getMax();
      // A max of -1 means undefined and is skipped, and a threshold already set is kept. For
      // example, a max of 1000 MB gives a threshold of 800 MB.
      if (vPool.getType() == MemoryType.HEAP && vPool.isUsageThresholdSupported() && vMax > 0 && vPool.getUsageThreshold() == 0) {
        vPool.setUsageThreshold(vMax * 8 / 10);
      }
    }
    ((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener((pNotif, pHandback) -> {
      if (MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(pNotif.getType())) {
        freeMemory(0);
      }
    }, null, null);
  }

  public static void registerMemoryOwner(IMemoryOwner pOwner) {
    synchronized (sOwners) {
      sOwners.add(pOwner);
    }
  }

  public static void unregisterMemoryOwner(IMemoryOwner pOwner) {
    synchronized (sOwners) {
      sOwners.remove(pOwner);
    }
  }

  protected static void freeMemory(int pPriority) {
    ArrayList<IMemoryOwner> vOwners;
    synchronized (sOwners) {
      // Owners are copied under the lock and called without it, so an owner may register or
      // unregister during its own call.
      vOwners = new ArrayList<>(sOwners);
    }
    for (IMemoryOwner vOwner : vOwners) {
      try {
        vOwner.freeMemory(pPriority);
      } catch (Exception e) {
        // A failing owner is logged, and the remaining owners are still asked.
        LogMgr.publishException(e);
      }
    }
  }
}
