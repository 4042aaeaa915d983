package eu.velvevo.wsp.repos;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.wspodb.wsp.IHistoController;

/**
 * Service of the universe holding the repository of the workspaces of a database driver. It has no dialog.
 */
public class SvcRepositoryOdb extends SvcBase implements IRepositoryHandler {

  protected String fDriverName;
  protected IHistoController fHistoController;
  protected IHistoController fHistoControllerPrivateFolder;
  protected RepositoryOdb fRepository;

  /** The history controllers (default ones if null) are set by the loader. */
  public SvcRepositoryOdb(String pDriverName) {
    fDriverName = pDriverName;
  }

  /** Created on first use, once the database driver is declared. */
  @Override
  public synchronized RepositoryOdb getRepository() {
    if (fRepository == null) fRepository = new RepositoryOdb(fUniverse, DbDriverProvider.getDbDriver(fDriverName), fHistoController, fHistoControllerPrivateFolder);
    return fRepository;
  }

  @Override
  public ISvcDialog newDialog() {
    return null;
  }
}
