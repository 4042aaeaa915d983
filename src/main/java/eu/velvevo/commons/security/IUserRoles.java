package eu.velvevo.commons.security;

/**
 * Object that defines the roles of the current user.
 */
public interface IUserRoles {

  /** Applies the roles defined here to pSetToUpdate (a new set if null) and returns it. */
  public RolesSet overrideRoles(RolesSet pSetToUpdate) throws Exception;

  /** Roles inherited from the ancestors, without the ones defined here. */
  public RolesSet getInheritedRoles() throws Exception;
}
