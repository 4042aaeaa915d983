package com.velvevo.src.feature.roles;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.security.RolesSet;

/**
 * Hook of a workspace that changes the roles a user has on a source.
 */
public interface IUserRolesHook {

  /** Updates pSetToUpdate in place for pNode. */
  public void overrideRoles(ISrcContent pNode, RolesSet pSetToUpdate) throws Exception;
}
