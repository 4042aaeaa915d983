package com.velvevo.m.bdp.context;

/**
 * Workspace context of the current thread: the client (e.g. an editing session) on whose behalf the thread works.
 */
public class ContextWsp {

  protected static final ThreadLocal<Integer> sThreadClient = new ThreadLocal<Integer>();

  /** @return the client id of the thread, null if none. */
  public static Integer getThreadClient() {
    return sThreadClient.get();
  }

  /** @return the client id of the thread, -1 if none. */
  public static int getThreadClientInt() {
    Integer vClient = sThreadClient.get();
    return vClient != null ? vClient : -1;
  }
}
