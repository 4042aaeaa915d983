package eu.velvevo.commons.user;

import java.util.Collection;

/**
 * Roles allowed and denied per user (or group) on an object; the set calls take effect on saveRolesSpecif.
 */
public interface IRolesSpecifier {

  /** Accounts that have roles declared here. */
  Collection<String> getDeclaredUsers();

  Collection<String> getAllowedRoles(String pUser);

  Collection<String> getDeniedRoles(String pUser);

  void setAllowedRoles(String pUser, Collection<String> pRoles);

  void setDeniedRoles(String pUser, Collection<String> pRoles);

  void saveRolesSpecif();
}
