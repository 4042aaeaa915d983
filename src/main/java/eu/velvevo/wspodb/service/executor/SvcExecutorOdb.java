package eu.velvevo.wspodb.service.executor;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks within the session of their caller: the user of the caller's thread and a thread-local database of the
 * driver. Tasks given to execute() run on a pool of threads.
 */
public class SvcExecutorOdb extends SvcBase implements ISvcExecutor, Executor {

  protected String fDriverName;

  protected ExecutorService fPool;

  public void setDriverName(String pDriverName) {
    fDriverName = pDriverName;
  }

  /** pPoolSize: number of threads, -1 for the number of processors. */
  public void initExecutor(int pPoolSize) {
    fPool = Executors.newFixedThreadPool(pPoolSize > 0 ? pPoolSize : Runtime.getRuntime().availableProcessors());
  }

  /**
   * The returned task runs as the user of the calling thread. It opens a thread-local database of the driver when its
   * thread has none, and closes it at the end.
   */
  @Override
  public Runnable wrapSessionContext(final Runnable pTask) {
    final IUser vUser = ThreadUser.getUser();
    return new Runnable() {
      @Override
      public void run() {
        IDbDriver vDriver = DbDriverProvider.getDbDriver(fDriverName);
        boolean vOpen = vDriver != null && vDriver.getThreadLocalDatabase() == null;
        IUser vPrevUser = ThreadUser.getUser();
        if (vOpen) vDriver.openThreadLocalDatabase();
        ThreadUser.setUser(vUser);
        try {
          pTask.run();
        } finally {
          ThreadUser.setUser(vPrevUser);
          if (vOpen) vDriver.closeThreadLocalDatabase();
        }
      }
    };
  }

  @Override
  public void execute(Runnable pTask) {
    fPool.execute(wrapSessionContext(pTask));
  }

  /** No dialog: the service is used by other services only. */
  @Override
  public ISvcDialog newDialog() {
    return null;
  }

  @Override
  public void unloadService() throws Exception {
    fPool.shutdown();
  }
}
