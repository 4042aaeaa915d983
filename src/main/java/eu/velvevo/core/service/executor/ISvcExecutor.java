package eu.velvevo.core.service.executor;

/**
 * Service that runs tasks within a session context.
 */
public interface ISvcExecutor {

  /** pTask wrapped so that it runs within the session context (database of the thread...). */
  Runnable wrapSessionContext(Runnable pTask);
}
