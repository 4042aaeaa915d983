/*
 * Builds log messages from texts or throwables and sends them all to one java.util.logging logger.
 * Code that catches an exception can attach context texts to it with addMessage. getMessage later
 * walks the cause chain and puts those texts before the root cause. newException creates
 * exceptions whose text uses the same formatting rules.
 */
package eu.velvevo.commons.log;

import eu.velvevo.commons.log.ILogMsg.LogType;
import eu.velvevo.commons.util.lang.ScException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publishes messages to java.util.logging and keeps the context messages added to exceptions on their way up.
 */
public class LogMgr {

  protected static final Logger sLogger = Logger.getLogger("eu.velvevo");

  /**
   * Weak keys let an exception that is no longer referenced drop its texts. The synchronized
   * wrapper covers single calls, and the explicit blocks cover list updates and reads.
   */
  protected static final Map<Throwable, List<String>> sAddedMessages = Collections.synchronizedMap(new WeakHashMap<>());

  public static void publishException(Throwable pE) {
    publishMessage(getMessage(pE));
  }

  public static void publishException(String pMsg) {
    publishMessage(new LogMsg(pMsg, LogType.Error));
  }

  public static void publishException(String pMsg, LogType pType) {
    publishMessage(new LogMsg(pMsg, pType));
  }

  public static void publishException(Throwable pE, String pFormat, Object... pArgs) {
    publishException(pE, pFormat, LogType.Error, pArgs);
  }

  public static void publishException(Throwable pE, String pFormat, LogType pType, Object... pArgs) {
    // The formatted text comes first, then on a new line the exception's message without its stack
    // trace, which goes into the details instead.
    LogMsg vMsg = new LogMsg(format(pFormat, pArgs) + "\n" + getMessage(pE).readAsTextFormat(false), pType);
    vMsg.setDetails(stackTrace(pE));
    publishMessage(vMsg);
  }

  public static void publishTrace(String pFormat, Object... pArgs) {
    publishTrace(pFormat, LogType.Info, pArgs);
  }

  public static void publishTrace(String pFormat, LogType pType, Object... pArgs) {
    publishMessage(new LogMsg(format(pFormat, pArgs), pType));
  }

  public static void publishMessage(ILogMsg pMsg) {
    LogType vType = pMsg.getType();
    // Info maps to INFO, Warning to WARNING, and Error and Halt to SEVERE. The details are always
    // included in the logged text.
    sLogger.log(vType == LogType.Info ? Level.INFO : vType == LogType.Warning ? Level.WARNING : Level.SEVERE, pMsg.readAsTextFormat(true));
  }

  /** Adds a context message to an exception and returns that exception. */
  public static Throwable addMessage(Throwable pE, String pMsg) {
    // The lock also covers the add on the list, matching the lock held while that list is read in
    // getMessage.
    synchronized (sAddedMessages) {
      sAddedMessages.computeIfAbsent(pE, pKey -> new ArrayList<>()).add(pMsg);
    }
    return pE;
  }

  /**
   * Builds the message of an exception: along its cause chain, the messages added to each one
   * (latest first), then the root cause itself; the details are the stack trace.
   */
  public static ILogMsg getMessage(Throwable pE) {
    StringBuilder vBuf = new StringBuilder();
    Throwable vRoot = pE;
    // Example: A caused by B, with "x" then "y" added to A and "z" added to B, gives "y\nx\nz\n"
    // followed by B's toString.
    for (Throwable vE = pE; vE != null; vE = vE.getCause()) {
      List<String> vAdded = sAddedMessages.get(vE);
      if (vAdded != null) {
        // Holding the lock while iterating keeps a concurrent addMessage from changing the list
        // mid-read.
        synchronized (sAddedMessages) {
          for (int i = vAdded.size() - 1; i >= 0; i--) {
            vBuf.append(vAdded.get(i)).append('\n');
          }
        }
      }
      vRoot = vE;
    }
    LogMsg vMsg = new LogMsg(vBuf.append(vRoot).toString(), LogType.Error);
    vMsg.setDetails(stackTrace(pE));
    return vMsg;
  }

  public static RuntimeException newException(String pFormat, Object... pArgs) {
    return new ScException(format(pFormat, pArgs));
  }

  public static RuntimeException newException(ILogMsg pMsg) {
    return new ScException(pMsg.readAsTextFormat(false));
  }

  /**
   * Without arguments pFormat is used as is, so a % in it is not taken as a format specifier.
   */
  protected static String format(String pFormat, Object[] pArgs) {
    return pArgs == null || pArgs.length == 0 ? pFormat : String.format(pFormat, pArgs);
  }

  protected static String stackTrace(Throwable pE) {
    StringWriter vWriter = new StringWriter();
    pE.printStackTrace(new PrintWriter(vWriter));
    return vWriter.toString();
  }
}
