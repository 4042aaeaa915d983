package eu.velvevo.userodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.velvevo.commons.user.IUserTouchStampable;
import eu.velvevo.orient.TempDb;
import eu.velvevo.orient.engine.DbDriver;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The user manager on its own database: touch stamps and the anonymous account, also after a reopen.
 */
public class UserOdbMgrTest extends TempDb {
  DbDriver fDriver;

  /** A new manager on the database, reopened. */
  UserOdbMgr open() {
    closeDb();
    fDriver = driver();
    fDriver.openThreadLocalDatabase();
    return new UserOdbMgr(null, fDriver);
  }

  @After
  public void closeDb() {
    if (fDriver != null) fDriver.closeThreadLocalDatabase();
  }

  static Long stamp(UserOdbMgr pMgr, String pAccount) throws Exception {
    return pMgr.getUser(pAccount).getAdapted(IUserTouchStampable.class).getTouchStamp();
  }

  @Test
  public void touchStampOfGroup() throws Exception {
    UserOdbMgr vMgr = open();
    long vStart = System.currentTimeMillis();
    vMgr.updateUser("team", Map.of("userType", "group"));
    Long vStamp = stamp(vMgr, "team");
    assertTrue(vStamp >= vStart);
    assertEquals(vStamp, stamp(open(), "team"));
  }

  /** A default user flagged anonymous, then an account set after init: each is the anonymous user at once. */
  @Test
  public void anonymousUser() throws Exception {
    UserOdbMgr vMgr = open();
    vMgr.addDefaultUser("guest", new HashMap<>(Map.of("isAnonymous", "true")));
    assertEquals("guest", vMgr.getAnonymousUser().getAccount());
    vMgr.updateUser("bob", Map.of());
    vMgr.setAnonymousUser("bob");
    assertEquals("bob", vMgr.getAnonymousUser().getAccount());
    assertEquals("bob", open().getAnonymousUser().getAccount());
  }
}
