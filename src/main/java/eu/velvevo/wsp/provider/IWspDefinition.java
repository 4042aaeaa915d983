package eu.velvevo.wsp.provider;

import com.velvevo.src.ISrcNode;

/**
 * Definition of a workspace in its repository: its code and its source tree.
 */
public interface IWspDefinition {

  public String getWspCode();

  /** @return the root node (uri "") of the sources of the workspace. */
  public ISrcNode getSrcRootGen() throws Exception;

  /** @return true if the sources of the workspace have ids (see SrcFeatureIds). */
  public boolean isIdAware();
}
