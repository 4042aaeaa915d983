package eu.velvevo.wspodb.struct;

import java.util.Collection;

/**
 * Roles allowed and denied per user (or group) on a content.
 */
public interface IValueRolesSpecifier {

  public Collection<String> getAllowedRoles(String pUser);

  public Collection<String> getDeniedRoles(String pUser);

  public Collection<String> getDeclaredUsers();

  public void setAllowedRoles(String pUser, Collection<String> pRoles);

  public void setDeniedRoles(String pUser, Collection<String> pRoles);

  /** Prepares the specifier to be saved: users left without roles are dropped. */
  public void saveRolesSpecif();
}
