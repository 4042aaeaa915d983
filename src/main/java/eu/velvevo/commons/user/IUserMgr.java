package eu.velvevo.commons.user;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Gives the users by account; updating and listing come through getAdapted (IUserUpdater, IUserBrowser).
 */
public interface IUserMgr extends IAdaptable {

  /** The user, or null if the account is unknown. */
  IUser getUser(String pAccount) throws Exception;

  /** The user of requests without authentication, or null if none. */
  IUser getAnonymousUser() throws Exception;
}
