/*
 * Exercises the adminUser HTTP service from a freshly started server: each request goes through
 * call with account:password credentials and an expected status. A super admin creates, lists,
 * updates and drops users, and a user edits his own account. Answers are compared as exact JSON
 * strings, so the order of properties matters. The second test checks what a user who is not super
 * admin is refused, and the error messages for bad input.
 */
package eu.velvevo.wsp.service.adminuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.velvevo.core.universe.UniverseServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * User administration over HTTP, the server started from conf/universe.xml with its default super admin admin/admin.
 */
public class SvcAdminUserTest {

  /**
   * Exact JSON of the default super admin; tests splice it into userList answers, so it must keep
   * the server's property order.
   */
  static final String ADMIN = "{\"account\":\"admin\",\"userType\":\"user\",\"name\":\"admin\",\"isSuperAdmin\":true}";

  @Rule
  public UniverseServer fServer = new UniverseServer();

  @Before
  public void setUp() throws Exception {
    // null gives no rewrite of the configuration, unlike the function over its text that
    // SvcLiveCollabTest passes.
    fServer.start(null);
  }

  /**
   * pQuery follows cdAction=, so it carries the action name and then its own &param and &props
   * parts.
   */
  String call(String pQuery, String pCredentials, int pStatus) throws Exception {
    return fServer.http("/s/adminUser?cdAction=" + pQuery, pCredentials, pStatus);
  }

  @Test
  public void adminUsers() throws Exception {
    assertEquals(ADMIN, call("CurrentUser", "admin:admin", 200));
    // The first word is empty for a user who is not super admin, as bob's " userUpdt" shows.
    assertEquals("admin userUpdt", call("RightsCurrentUser", "admin:admin", 200));
    String vBob = "{\"account\":\"bob\",\"userType\":\"user\",\"name\":\"Bob\",\"firstName\":\"Bob\"}";
    // Create answers with the whole list after the change; with firstName Bob the name becomes
    // "Bob".
    assertEquals("{\"userList\":[" + ADMIN + "," + vBob + "]}", call("Create&param=bob&props={password:pw,firstName:Bob}", "admin:admin", 200));
    assertEquals("{\"userList\":[" + ADMIN + "," + vBob + "]}", call("List", "admin:admin", 200));
    // The closing brace is left off so later answers can append grantedRoles; the name is first
    // and last name joined, "Bob" + "Smith" giving "Bob Smith".
    vBob = "{\"account\":\"bob\",\"userType\":\"user\",\"name\":\"Bob Smith\",\"firstName\":\"Bob\",\"lastName\":\"Smith\"";
    // Bob updates his own account with his own credentials, and the answer is his record.
    assertEquals(vBob + "}", call("UpdateCurrentUser&props={lastName:Smith}", "bob:pw", 200));
    assertEquals("{\"user\":" + vBob + "}}", call("Display&param=bob", "admin:admin", 200));
    // Changing the password here makes the old one fail just below.
    assertEquals("{\"userList\":[" + ADMIN + "," + vBob + ",\"grantedRoles\":[\"r1\"]}]}", call("Update&param=bob&props={password:pw2,grantedRoles:[r1]}", "admin:admin", 200));
    call("CurrentUser", "bob:pw", 401);
    call("CurrentUser", "bob:pw2", 200);
    // Once bob is dropped, his last password is refused too.
    assertEquals("{\"userList\":[" + ADMIN + "]}", call("Drop&param=bob", "admin:admin", 200));
    call("CurrentUser", "bob:pw2", 401);
  }

  /** A user who is not super admin: his own account only; refused actions, groups and their roles. */
  @Test
  public void rules() throws Exception {
    // A group is an account with userType group; its role r1 comes back to bob as inheritedRoles.
    call("Create&param=g1&props={userType:group,grantedRoles:[r1]}", "admin:admin", 200);
    call("Create&param=bob&props={password:pw,groups:[g1],refusedRoles:[r2]}", "admin:admin", 200);
    assertEquals(" userUpdt", call("RightsCurrentUser", "bob:pw", 200));
    // Each action that reads or changes accounts other than the caller's own answers 500 for bob.
    for (String vAction : new String[] {"List", "Display&param=admin", "Create&param=eve", "Update&param=bob", "Drop&param=admin"})
      assertTrue(call(vAction, "bob:pw", 500).contains("is reserved to super admins."));
    // isSuperAdmin is not among the properties a user sets on his own account.
    assertEquals("{\"account\":\"bob\",\"userType\":\"user\",\"name\":\"bob\",\"groups\":[\"g1\"],\"refusedRoles\":[\"r2\"],\"inheritedRoles\":[\"r1\"]}",
        call("UpdateCurrentUser&props={isSuperAdmin:true}", "bob:pw", 200));
    // The self-update above left bob without super admin rights.
    assertEquals(" userUpdt", call("RightsCurrentUser", "bob:pw", 200));
    assertTrue(call("Create&param=bob", "admin:admin", 500).contains("User 'bob' already exists."));
    assertTrue(call("Update&param=eve", "admin:admin", 500).contains("User 'eve' is unknown."));
    assertTrue(call("Create&param=eve&props={groups:[g9]}", "admin:admin", 500).contains("Group 'g9' is unknown."));
    assertTrue(call("Update&param=g1&props={groups:[g1]}", "admin:admin", 500).contains("Group 'g1' cannot be one of its own groups"));
    assertTrue(call("Create&param=eve&props={groups:[bob]}", "admin:admin", 500).contains("'bob' is not a goup"));
    // An unknown action is named in its error.
    assertTrue(call("Foo", "admin:admin", 500).contains("Foo"));
  }
}
