package eu.velvevo.wsp.service;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

/**
 * Base of the services working on the workspaces of the repository declared in the universe (service "repository").
 */
public abstract class SvcWspBase extends SvcBase {

  /** Code of the repository handler service. */
  protected String fCdServiceRepos = "repository";

  /** The repository the dialog (may be null) works on. */
  public IRepository getRepository(IDialog pDialog) {
    return ((IRepositoryHandler) fUniverse.getService(fCdServiceRepos)).getRepository();
  }
}
