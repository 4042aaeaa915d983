package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.wsp.pack.PackMgr;

/**
 * Repository of the workspaces of a universe.
 */
public interface IRepository {

  public IWUnivers getUniverse();

  /** @return the workspace pWspCode, null if none; opened if needed only with pLoad. */
  public IHWorkspace getWsp(String pWspCode, boolean pLoad) throws Exception;

  /** The packs installed in the repository. */
  public PackMgr getPackMgr();
}
