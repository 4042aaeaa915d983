package eu.velvevo.commons.user;

import eu.velvevo.commons.security.IUserRoles;
import eu.velvevo.commons.security.RolesSet;

import java.util.Collection;

/**
 * A user with roles granted and refused globally.
 */
public interface IUserRolable extends IUserRoles {

  Collection<String> getGrantedRoles();

  Collection<String> getRefusedRoles();

  @Override
  RolesSet overrideRoles(RolesSet pSetToUpdate);
}
