package eu.velvevo.commons.user;

import java.util.Map;

/**
 * Creates, updates and deletes the users of a user manager.
 */
public interface IUserUpdater {

  boolean isUserUpdatable(IUser pUser) throws Exception;

  /** Creates or updates pAccount from the given properties; true if it existed. */
  boolean updateUser(String pAccount, Map<String, Object> pProperties) throws Exception;

  boolean deleteUser(String pAccount) throws Exception;
}
