package com.velvevo.src.feature.roles;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.security.IUserRoles;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IRolesSpecifier;

/**
 * Roles of the current user on the sources.
 */
public class SrcFeatureRoles {

  /** Roles of the current user on the source. */
  public static final ISrcAspectDef<IUserRoles> USERROLES_ASPECT = new SrcAspectDef<>(IUserRoles.class);

  /** Roles allowed and denied to the users on the source. */
  public static final ISrcAspectDef<IRolesSpecifier> ROLESSPECIFIER_ASPECT = new SrcAspectDef<>(IRolesSpecifier.class, SrcAspectDef.BIJECTION, 0);

  /** Roles of the current user on pNode, null if the node does not define roles. */
  public static RolesSet getRoles(ISrcContent pNode) throws Exception {
    return overrideRoles(pNode, null);
  }

  /** Applies the roles of pNode to pSetToUpdate (null: starts from the user's roles); pSetToUpdate is returned unchanged if the node does not define roles. */
  public static RolesSet overrideRoles(ISrcContent pNode, RolesSet pSetToUpdate) throws Exception {
    IUserRoles vRoles = pNode.getAspect(USERROLES_ASPECT);
    return vRoles != null ? vRoles.overrideRoles(pSetToUpdate) : pSetToUpdate;
  }

  /** Roles of the current user inherited by pNode from its ancestors, null if the node does not define roles. */
  public static RolesSet getInheritedRoles(ISrcContent pNode) throws Exception {
    IUserRoles vRoles = pNode.getAspect(USERROLES_ASPECT);
    return vRoles != null ? vRoles.getInheritedRoles() : null;
  }
}
