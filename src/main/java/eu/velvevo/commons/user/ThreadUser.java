package eu.velvevo.commons.user;

/**
 * The user on whose behalf the current thread works.
 */
public class ThreadUser {

  protected static final ThreadLocal<IUser> sUser = new ThreadLocal<>();

  public static IUser getUser() {
    return sUser.get();
  }

  public static void setUser(IUser pUser) {
    sUser.set(pUser);
  }
}
