package eu.velvevo.userodb.config;

import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;
import eu.velvevo.userodb.struct.lib.ValueGroup;
import eu.velvevo.userodb.struct.lib.ValueUser;

/**
 * Storage types of the users and groups (records of the "users" cluster). Ids 18 and 19 are free in WspOdbTypes.
 */
public class UserOdbTypes {
  /** Forces the class loading, which registers the types. */
  public static void init() {
  }

  public static final Struct<ValueUser> USER = new Struct<>(new ExtendedStructId(18), ValueUser.class);

  public static final Struct<ValueGroup> GROUP = new Struct<>(new ExtendedStructId(19), ValueGroup.class);
}
