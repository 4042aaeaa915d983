/*
 * Front-end link that gates each content operation on a bit mask of allowed rights, throwing
 * ScSecurityException when a required bit is absent. The mask is copied to every child this node
 * creates, so the restriction covers the whole subtree reached through it. Aspects are filtered
 * too: an aspect found through the superclass is handed out only if SrcFeatureRights.isAllowed
 * accepts the rights that aspect declares.
 */
package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import eu.velvevo.commons.security.ScSecurityException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**  Lien restreignant les droits d'accès aux sources du BackEnd.
 */
public class SrcNodeLnkFrontEndRestrictRights extends SrcNodeLnkFrontEnd implements IAccessRightsAspect{

  /**
   * Starts at ALL_RIGHTS, but the constructor always overwrites it with the given mask.
   */
  protected int fRightsAllowed = SrcFeatureRights.ALL_RIGHTS;

  public SrcNodeLnkFrontEndRestrictRights(ISrcServer pBackEnd, String pUriBackEnd, int pRights){
    super(pBackEnd, pUriBackEnd);
    fRightsAllowed = pRights;
  }

  /**
   * The rights aspect is answered before any check, so the allowed mask can be queried even when
   * nothing else is permitted. A null aspect is returned without checking.
   */
  @Override
  public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
    if(pDefinition == IAccessRightsAspect.TYPE) return this;
    Object vResult = super.getAspect(pDefinition);
    if(vResult != null){
      if(SrcFeatureRights.isAllowed(this, pDefinition.rightsToCheck()))
        return vResult;
      throw new ScSecurityException(pDefinition.rightsToCheck());
    }
    return null;
  }

  /**
   * Children get the same mask, whereas the parent class would create unrestricted front-end
   * nodes.
   */
  @Override
  protected ISrcNodeLnk findChild(String pName) throws Exception {
    return new SrcNodeLnkFrontEndRestrictRights(fBackEnd, new StringBuilder(fBackEndUri.length() + 1 + pName.length()).append(fBackEndUri).append('/').append(pName).toString(), fRightsAllowed).setNodeLnkParent(this);
  }

  @Override
  public int getRights() throws Exception {
    return fRightsAllowed;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    if((fRightsAllowed & 2) == 0) throw new ScSecurityException(2);
    return super.listChildrenNodes(pListToAppend);
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    if((fRightsAllowed & 1) == 0) throw new ScSecurityException(1);
    return super.newInputStream(pEnsureBuffered);
  }

  /**
   * Needs both bit 1 and bit 2, the bits checked separately for reading content and for listing
   * children.
   */
  @Override
  public long getTreeLastModif() throws Exception {
    if(((fRightsAllowed & 1) != 0 && (fRightsAllowed & 2) != 0))
      return super.getTreeLastModif();
    throw new ScSecurityException();
  }

  @Override
  public long getLastModif() throws Exception {
    if((fRightsAllowed & 1) == 0) throw new ScSecurityException(1);
    return super.getLastModif();
  }

  @Override
  public long getContentSize() throws Exception {
    if((fRightsAllowed & 1) == 0) throw new ScSecurityException(1);
    return super.getContentSize();
  }

  @Override
  public String getContentType() throws Exception {
    if((fRightsAllowed & 1) == 0) throw new ScSecurityException(1);
    return super.getContentType();
  }

  @Override
  public int getContentStatus() throws Exception {
    if((fRightsAllowed & 1) == 0) throw new ScSecurityException(1);
    return super.getContentStatus();
  }

  @Override
  public List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
    if((fRightsAllowed & 2) == 0) throw new ScSecurityException(2);
    return super.listChildrenNames(pListToAppend, pStatusChilds);
  }

  /**
   * Besides bit 4, writing to content whose status is CONTENTSTATUS_NULL also needs bit 0x20, the
   * bit createAsFile requires. Without that bit, a write cannot bring a new file into existence.
   */
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    if((fRightsAllowed & 4) == 0) throw new ScSecurityException(4);
    if(((fRightsAllowed & 0x20) == 0) && fSrcContent.getContentStatus() == CONTENTSTATUS_NULL) throw new ScSecurityException();
    return super.newOutputStream(pEnsureBuffered);
  }

  @Override
  public boolean createAsFile() throws Exception {
    if((fRightsAllowed & 0x20) == 0) throw new ScSecurityException(32);
    return super.createAsFile();
  }

  @Override
  public boolean createAsFolder() throws Exception {
    if((fRightsAllowed & 0x40) == 0) throw new ScSecurityException(64);
    return super.createAsFolder();
  }

  @Override
  public boolean removeSrc() throws Exception {
    if((fRightsAllowed & 8) == 0) throw new ScSecurityException(8);
    return super.removeSrc();
  }
}
