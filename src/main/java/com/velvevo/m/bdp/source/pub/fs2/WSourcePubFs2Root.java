/*
 * Presents the workspaces of one repository as the children of a folder-like source node that also
 * acts as its own source system. The repository is found lazily, on first use, from a service of
 * the owning universe, so setOwner must be called before children are listed or looked up. Each
 * workspace becomes a child named by its workspace code: a file-system node when its root has a
 * file path, otherwise a link that wraps the workspace root. The node itself holds no content and
 * cannot be created, written or removed.
 */
package com.velvevo.m.bdp.source.pub.fs2;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.sourcerel.fs.HSourceRelFsWithRights;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;
import com.velvevo.src.helpers.lnk.SrcNodeLnkBase;
import com.velvevo.src.helpers.lnk.SrcNodeLnkFrontEndRestrictRights;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class WSourcePubFs2Root extends SrcNodeLnkBase implements Cloneable, ISrcSystem {

  protected String fCdServiceRepos = null;
  protected IWUnivers fUniverse = null;
  protected HRepositoryFs2 fRepository = null;
  protected String fNameFolder = null;

  public WSourcePubFs2Root(String pNameFolder) {
    if (pNameFolder == null || pNameFolder.length() == 0) {
      // A null or empty name gives an empty content name.
      fNameFolder = "";
    } else {
      fNameFolder = pNameFolder;
    }
  }

  /**
   * Synchronized so that concurrent callers resolve the repository only once, with the result
   * cached in fRepository. Throws when the service code is not declared in the universe or when
   * the service is not a repository handler.
   */
  protected final synchronized HRepositoryFs2 wGetRepository() throws Exception {
    if (fRepository == null) {
      IService vService = fUniverse.getService(fCdServiceRepos);
      if (vService == null) throw LogMgr.newException("Le code du service de repository '" + fCdServiceRepos + "' défini dans l'espace source n'est pas déclaré.");
      if (!(vService instanceof IRepositoryHandler)) throw LogMgr.newException("Le code du service de repository '" + fCdServiceRepos + "' défini dans l'espace source n'est pas du type '" + IRepositoryHandler.class.getName() + "'.");
      fRepository = (HRepositoryFs2) ((IRepositoryHandler)vService).getRepository();
    }
    return fRepository;
  }

  protected final ISrcNodeLnk findChild(String pName) throws Exception {
    IWspDefinition vWspDef = wGetRepository().getWspProvider().getWspDefinition(pName);
    if (vWspDef != null) {
      ISrcNode vSrc = vWspDef.getSrcRootGen();
      String vFilePath = SrcFeatureAlternateUrl.getFilePath(vSrc);
      // This is the same choice of child kind as in listChildrenNodes, so both methods build
      // matching nodes for a workspace.
      if (vFilePath != null) return new HSourceRelFsWithRights(vFilePath, vWspDef.getWspCode(), 3).setNodeLnkParent(this);
      else return new SrcNodeLnkFrontEndRestrictRights(vSrc, "", 3).overideContentName(vWspDef.getWspCode()).setNodeLnkParent(this);
    }
    // A name that matches no workspace gives ISrcNodeLnk.NULL rather than null.
    return ISrcNodeLnk.NULL;
  }

  protected final int wGetStatus() throws Exception {
    return CONTENTSTATUS_EXIST_NOCONTENT;
  }
  protected final String getOriginalContentName() {
    return fNameFolder;
  }
  public final List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    for (IWspDefinition vWspDef : wGetRepository().getWspProvider()) {
      // The list is created only when there is at least one workspace, so a null argument with no
      // workspaces returns null.
      if (pListToAppend == null) pListToAppend = new ArrayList<ISrcNode>();
      ISrcNode vSrc = vWspDef.getSrcRootGen();
      String vFilePath = SrcFeatureAlternateUrl.getFilePath(vSrc);
      if (vFilePath != null) pListToAppend.add(new HSourceRelFsWithRights(vFilePath, vWspDef.getWspCode(), 3).setNodeLnkParent(this));
      else pListToAppend.add(new SrcNodeLnkFrontEndRestrictRights(vSrc, "", 3).overideContentName(vWspDef.getWspCode()).setNodeLnkParent(this));
    }
    return pListToAppend;
  }
  public final InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }
  public final List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
    // A request for children with status CONTENTSTATUS_EXIST gives an empty list; otherwise a new
    // list of every workspace code is returned.
    if (pStatusChilds == CONTENTSTATUS_EXIST) return Collections.EMPTY_LIST;
    List vList = new ArrayList();
    for (IWspDefinition vWspDef : wGetRepository().getWspProvider()) {
      vList.add(vWspDef.getWspCode());
    }
    return vList;
  }
  public final long getTreeLastModif() throws Exception {
    return -1;
  }
  public final long getContentSize() throws Exception {
    return 0;
  }
  public final int getContentStatus() throws Exception {
    return CONTENTSTATUS_EXIST_NOCONTENT;
  }
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }
  public boolean createAsFile() throws Exception {
    return false;
  }
  public boolean createAsFolder() throws Exception {
    return false;
  }
  public boolean removeSrc() throws Exception {
    return false;
  }

  public Object getOwner() {
    return fUniverse;
  }
  public ISrcNode getStartSrcNode() {
    return this;
  }
  public ISrcServer getSrcServer() throws Exception {
    return this;
  }
  public void publishDefinition(ContentHandler pHandler) throws SAXException {
    // Always throws, so callers cannot publish a definition of this system.
    throw new SAXException("not implemented");
  }
  public void setOwner(Object pOwner) {
    // The cast throws ClassCastException for an owner that is not an IWUnivers.
    fUniverse = (IWUnivers) pOwner;
  }

}
