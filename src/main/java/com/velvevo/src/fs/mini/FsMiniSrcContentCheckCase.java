package com.velvevo.src.fs.mini;

import java.io.File;

/**
 * File content that exists only if the case of its name matches the file on disk, so that
 * case-insensitive file systems behave as case-sensitive ones.
 */
public class FsMiniSrcContentCheckCase extends FsMiniSrcContent {

  /**
   * Logical uri of the content (set by the nodes).
   */
  protected String fUri = null;

  protected FsMiniSrcContentCheckCase(String pCanonicalPath) {
    super(pCanonicalPath);
  }

  protected FsMiniSrcContentCheckCase(File pParent, String pPhysicalPath) {
    super(pParent, pPhysicalPath);
  }

  /** True: the case of the name is checked. */
  public boolean isCheckCase() {
    return true;
  }

  /**
   * -1 when the file found on disk has a name in another case.
   */
  @Override
  public int getContentStatus() throws Exception {
    int vStatus = super.getContentStatus();
    if (vStatus > 0 && isCheckCase() && !this.getCanonicalFile().getName().equals(this.getName()))
      return CONTENTSTATUS_NULL;
    return vStatus;
  }
}
