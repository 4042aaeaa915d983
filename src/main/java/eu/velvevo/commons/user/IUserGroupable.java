package eu.velvevo.commons.user;

import java.util.List;

/**
 * A user that belongs to groups.
 */
public interface IUserGroupable {

  /** Accounts of the direct groups. */
  List<String> getGroups() throws Exception;

  /** Accounts of all the groups, ancestors first, ending with the user's own account. */
  String[] getFlattenedGroups();
}
