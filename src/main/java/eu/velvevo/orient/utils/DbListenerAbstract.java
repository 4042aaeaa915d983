/*
 * Gives an empty body for each ODatabaseListener callback, so a subclass overrides only the events
 * it handles.
 */
package eu.velvevo.orient.utils;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseListener;

public class DbListenerAbstract implements ODatabaseListener {

  public void onAfterTxCommit(ODatabase pIDatabase) {
  }

  public void onAfterTxRollback(ODatabase pIDatabase) {
  }

  public void onBeforeTxBegin(ODatabase pIDatabase) {
  }

  public void onBeforeTxCommit(ODatabase pIDatabase) {
  }

  public void onBeforeTxRollback(ODatabase pIDatabase) {
  }

  public void onClose(ODatabase pIDatabase) {
  }

  public void onCreate(ODatabase pIDatabase) {
  }

  public void onDelete(ODatabase pIDatabase) {
  }

  public void onOpen(ODatabase pIDatabase) {
  }

  /**
   * Answers false to every corruption repair request unless a subclass overrides it.
   */
  public boolean onCorruptionRepairDatabase(ODatabase pIDatabase, String pIReason, String pIWhatWillbeFixed) {
    return false;
  }

}
