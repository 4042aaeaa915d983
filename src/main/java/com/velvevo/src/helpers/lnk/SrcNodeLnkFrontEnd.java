/*
 * Exposes content held by a back-end server as a link node. Each node keeps the server and a
 * back-end URI, and fetches its current content via SrcFeatureRefresh whenever it is attached to a
 * parent. Content operations go to that fetched content. Child lookups create new front-end nodes
 * whose back-end URI extends this one by the child name.
 */
package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeLnkFrontEnd extends SrcNodeLnkBase implements IRefreshAspect {

  protected ISrcServer fBackEnd = null;
  protected String fBackEndUri = null;
  protected ISrcContent fSrcContent = null;

  public SrcNodeLnkFrontEnd(ISrcServer pBackEnd, String pUriBackEnd){
    fBackEnd = pBackEnd;
    // A null URI is stored as empty, so name extraction and child URI building never see null.
    fBackEndUri = pUriBackEnd == null ? "" : pUriBackEnd;
  }

  /**
   * Link-level aspects from the superclass come first, then refresh. Aspects flagged as bijective
   * are not passed through, and the rest come from the fetched content, which is only set once a
   * refresh has succeeded.
   */
  @Override
  public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
    Object vResult = super.getAspect(pDefinition);
    if(vResult != null) return vResult;
    if(pDefinition == IRefreshAspect.TYPE) return this;
    if(pDefinition.isBijection()) return null;  // Les aspects bijectifs du backEnd ne sont pas exposés par le frontEnd.
    return fSrcContent.getAspect(pDefinition);
  }

  /**
   * Example: back-end URI "a/b" and name "c" give "a/b/c"; an empty root URI gives the child "/c".
   * Attaching the parent here also performs the child's first refresh.
   */
  @Override
  protected ISrcNodeLnk findChild(String pName) throws Exception {
    return new SrcNodeLnkFrontEnd(fBackEnd, new StringBuilder(fBackEndUri.length() + 1 + pName.length()).append(fBackEndUri).append('/').append(pName).toString()).setNodeLnkParent(this);
  }

  /**
   * The URI is rebuilt by the superclass first, then the content is reloaded from the back end.
   */
  @Override
  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) throws Exception {
    super.setNodeLnkParent(pParent);
    SrcFeatureRefresh.refresh(this);
    return this;
  }

  /**
   * Returns the last segment of the back-end URI: "a/b/c" gives "c", "/c" gives "c", and a URI
   * without '/' is returned whole.
   */
  @Override
  protected String getOriginalContentName() {
    int vOffs = fBackEndUri.lastIndexOf('/');
    if(vOffs >= 0)
      return fBackEndUri.substring(vOffs + 1);
    return fBackEndUri;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return fSrcContent.newInputStream(pEnsureBuffered);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return fSrcContent.newOutputStream(pEnsureBuffered);
  }

  @Override
  public List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
    return fSrcContent.listChildrenNames(pListToAppend, pStatusChilds);
  }

  @Override
  public long getTreeLastModif() throws Exception {
    return fSrcContent.getTreeLastModif();
  }

  @Override
  public long getContentSize() throws Exception {
    return fSrcContent.getContentSize();
  }

  @Override
  public int getContentStatus() throws Exception {
    return fSrcContent.getContentStatus();
  }

  @Override
  public boolean createAsFile() throws Exception {
    return fSrcContent.createAsFile();
  }

  @Override
  public boolean createAsFolder() throws Exception {
    return fSrcContent.createAsFolder();
  }

  @Override
  public boolean removeSrc() throws Exception {
    return fSrcContent.removeSrc();
  }

  /**
   * If the server returns no content, the previous content is kept and false is returned.
   */
  @Override
  public boolean refresh() throws Exception {
    ISrcContent vNewContent = SrcFeatureRefresh.refreshContentFromServer(fBackEnd, fBackEndUri, fSrcContent);
    if(vNewContent == null) return false;
    fSrcContent = vNewContent;
    return true;
  }

}
