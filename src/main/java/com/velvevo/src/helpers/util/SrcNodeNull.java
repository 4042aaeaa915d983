/*
 * Placeholder node at a given uri whose content status is always CONTENTSTATUS_NULL. Every lookup
 * from it gives another SrcNodeNull at the asked uri, so a chain of lookups never yields null.
 * Listings and streams give null, and creation or removal give false.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Node that never exists (status CONTENTSTATUS_NULL), at a given uri: no streams, no children, and
 * every node looked up from it is null as well.
 */
public class SrcNodeNull extends SrcNodeBase {

  public SrcNodeNull(String pUri) {
    fUri = pUri;
  }

  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    return new SrcNodeNull(pUri);
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) throws Exception {
    // The child uri is this uri plus "/" and the name. For example, "/a" and "b" give "/a/b", and
    // the root "" with "b" gives "/b".
    return new SrcNodeNull(fUri + "/" + pChildName);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    return new SrcNodeNull(pUri);
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    // Returns null rather than pListToAppend, so callers get null instead of their list back.
    return null;
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) throws Exception {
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
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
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
