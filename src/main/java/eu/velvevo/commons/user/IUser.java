package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * A user or a group known by a user manager; other views (groups, roles...) come through getAdapted.
 */
public interface IUser extends IAdaptable {

  /** Kind of account. */
  enum UserType {
    user, group
  }

  String getAccount();

  UserType getUserType();

  String getFirstName();

  String getLastName();

  String getEmail();

  boolean isAnonymous();

  boolean isDisabled();

  boolean isDeleted();

  boolean isSuperAdmin();

  boolean checkPassword(String pPassword);

  /** Writes the user as one JSON object. */
  void writeToJson(JsonSerializer pSerializer, Object... pOptions) throws Exception;
}
