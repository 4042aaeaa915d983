package eu.velvevo.commons.user;

import java.util.List;

/**
 * Lists the users and groups of a user manager.
 */
public interface IUserBrowser {

  List<IUser> listAllUsers() throws Exception;
}
