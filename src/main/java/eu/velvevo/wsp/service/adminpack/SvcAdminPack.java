package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

/**
 * Administration of the packs of a repository through SvcAdminPackDialog; the repository is the one of the
 * repository service fReposCode.
 */
public class SvcAdminPack extends SvcBase {

  protected final String fReposCode;

  public SvcAdminPack(String pReposCode) {
    fReposCode = pReposCode;
  }

  public IRepository getRepository() {
    return ((IRepositoryHandler) fUniverse.getService(fReposCode)).getRepository();
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminPackDialog(this);
  }
}
