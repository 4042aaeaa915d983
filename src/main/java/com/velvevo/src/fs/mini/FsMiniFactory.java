package com.velvevo.src.fs.mini;

import java.io.File;

/**
 * Makes trees of FsMini nodes over local folders.
 */
public class FsMiniFactory {

  /**
   * Root node (uri "") of the tree of the folder pCanonicalFile.
   *
   * @param pCheckCase true to check the case of the names (see FsMiniSrcContentCheckCase).
   */
  public static FsMiniSrcNode newNodeFromCanonicalFile(File pCanonicalFile, boolean pCheckCase) {
    FsMiniSrcNode vRoot = pCheckCase ? new FsMiniSrcNode(pCanonicalFile.getPath()) : new FsMiniSrcNodeNoCheckCase(pCanonicalFile.getPath());
    return vRoot.initNode("", pCanonicalFile);
  }

  /**
   * Node, and nodes made from it, that do not check the case of the names.
   */
  protected static class FsMiniSrcNodeNoCheckCase extends FsMiniSrcNode {

    protected FsMiniSrcNodeNoCheckCase(String pCanonicalPath) {
      super(pCanonicalPath);
    }

    protected FsMiniSrcNodeNoCheckCase(File pParent, String pPath) {
      super(pParent, pPath);
    }

    @Override
    public boolean isCheckCase() {
      return false;
    }

    @Override
    protected FsMiniSrcNode newNode(File pParent, String pPhysicalPath) {
      return new FsMiniSrcNodeNoCheckCase(pParent, pPhysicalPath);
    }
  }
}
