package eu.velvevo.wsp.repos;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wspodb.wsp.IHistoController;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Service of the universe holding the repository of the workspaces of a database driver. It has no dialog.
 */
public class SvcRepositoryOdb extends SvcBase implements IRepositoryHandler {

  protected String fDriverName;
  protected IHistoController fHistoController;
  protected IHistoController fHistoControllerPrivateFolder;
  protected RepositoryOdb fRepository;
  /** Item types of the workspaces, set by the loader. */
  protected final Collection<IItemType> fItemTypes = new ArrayList<>();
  /** Workspaces {code, title, folder} to create if missing, set by the loader. */
  protected final Collection<String[]> fWspImports = new ArrayList<>();

  /** The history controllers (default ones if null) and the item types are set by the loader. */
  public SvcRepositoryOdb(String pDriverName) {
    fDriverName = pDriverName;
  }

  /** Created on first use, once the database driver is declared. */
  @Override
  public synchronized RepositoryOdb getRepository() {
    if (fRepository == null) {
      fRepository = new RepositoryOdb(fUniverse, DbDriverProvider.getDbDriver(fDriverName), fHistoController, fHistoControllerPrivateFolder);
      fRepository.getItemTypes().addAll(fItemTypes);
      fRepository.fWspImports.addAll(fWspImports);
    }
    return fRepository;
  }

  @Override
  public ISvcDialog newDialog() {
    return null;
  }
}
