package eu.velvevo.userodb;

/**
 * The user given to requests that are not authenticated (see UserOdbMgr.setAnonymousUser).
 */
public class UserOdbAnonymous extends UserOdb {

  protected UserOdbAnonymous(UserOdbMgr pUserMgr, UserOdbMgr.UsrInMem pUserInMem) {
    super(pUserMgr, pUserInMem);
  }

  @Override
  public boolean isAnonymous() {
    return true;
  }
}
