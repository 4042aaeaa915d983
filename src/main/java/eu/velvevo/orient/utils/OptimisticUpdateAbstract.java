package eu.velvevo.orient.utils;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.common.profiler.OProfiler;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;

import java.util.concurrent.Callable;

/**
 * Task retryant les modifications optimistes en cas d'exception ONeedRetryException levée par concurent.
 */
public abstract class OptimisticUpdateAbstract<V> implements Callable<V> {

  protected IDatabase fDb;

  public OptimisticUpdateAbstract(IDatabase pDb) {
    fDb = pDb;
  }

  public IDatabase getDb() {
    return fDb;
  }

  /**
   * Boucle la {@link #execute()} en cas d'exception {@link ONeedRetryException}.
   * <p>
   * Si sous transaction, la tâche est enregistrée auprès de la transaction puis exécutée une seule fois.
   */
  @Override
  public V call() throws Exception {
    // Inside a transaction the task is registered with it and runs once here. A conflict is not
    // retried by this loop.
    if(fDb.isInTransaction()) {
      fDb.addTransactionTask(this);
      return execute();
    } else {
      // Outside a transaction, execute is retried with no limit and no delay until it succeeds.
      // Any other exception propagates at once.
      while(true) {
        try {
          return execute();
        } catch(ONeedRetryException e) {
          // Each retry is counted in the profiler and logged at Info level.
          OProfiler.getInstance().updateCounter("OptimisticUpdateAbstract.NeedRetryException", 1);
          LogMgr.publishException(e, "ONeedRetryException : will try again...", ILogMsg.LogType.Info);
        }
      }
    }
  }

  /**
   * @return le résultat de l'exécution.
   * @throws ONeedRetryException en cas de conflit optimiste.
   */
  protected abstract V execute() throws Exception;

}
