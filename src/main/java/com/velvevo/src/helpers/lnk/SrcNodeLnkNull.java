/*
 * Inert link node shared as ISrcNodeLnk.NULL, the result of failed path walks. It has no parent
 * and an empty name and URI, every child lookup returns NULL again, and all content operations
 * report nothing: null, zero, false or CONTENTSTATUS_NULL.
 */
package com.velvevo.src.helpers.lnk;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeLnkNull extends SrcNodeLnkBase{

  @Override
  protected ISrcNodeLnk findChild(String pChildName) throws Exception {
    return ISrcNodeLnk.NULL;
  }

  @Override
  protected String getOriginalContentName(){
    return "";
  }

  /**
   * Parent and name changes are ignored, so the shared instance is never re-attached or renamed.
   */
  @Override
  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) throws Exception {
    return this;
  }

  @Override
  public ISrcNodeLnk overideContentName(String pName) {
    return this;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }

  @Override
  public long getTreeLastModif() throws Exception {
    return 0;
  }

  @Override
  public long getContentSize() throws Exception {
    return 0;
  }

  @Override
  public int getContentStatus() throws Exception {
    return CONTENTSTATUS_NULL;
  }

  @Override
  public List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
    return null;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }

  @Override
  public boolean createAsFile() throws Exception {
    return false;
  }

  @Override
  public boolean createAsFolder() throws Exception {
    return false;
  }

  @Override
  public boolean removeSrc() throws Exception {
    return false;
  }

}
