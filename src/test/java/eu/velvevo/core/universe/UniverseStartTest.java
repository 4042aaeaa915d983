package eu.velvevo.core.universe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvevo.m.bdp.service.batch.WServiceBatchTest.StepTask;

import java.io.File;
import java.net.ConnectException;

import org.junit.Rule;
import org.junit.Test;

/**
 * The server started from conf/universe.xml: its data kept across restarts, its users and their authentication, its
 * executor.
 */
public class UniverseStartTest {

  static final String CURRENT = "/s/adminUser?cdAction=CurrentUser";

  @Rule
  public UniverseServer fServer = new UniverseServer();

  /** The database is made in the empty data folder; after a stop, a new start on the same folder finds its users. */
  @Test
  public void restartKeepsData() throws Exception {
    fServer.start(null);
    fServer.http("/s/adminUser?cdAction=Create&param=bob&props={password:pw}", "admin:admin", 200);
    assertTrue(new File(System.getProperty("data.dir"), "db").isDirectory());
    fServer.stop();
    try {
      fServer.http(CURRENT, "bob:pw", 200);
      fail();
    } catch (ConnectException e) {
      // Stopped.
    }
    // Default users are only written in a new database.
    fServer.start(pConf -> pConf.replace("password=\"admin\"", "password=\"new\""));
    fServer.http(CURRENT, "bob:pw", 200);
    fServer.http(CURRENT, "admin:admin", 200);
    fServer.http(CURRENT, "admin:new", 401);
  }

  /** Default and forced users; the password checked; forced users written again at each start; unknown service. */
  @Test
  public void users() throws Exception {
    String vForced = "<forcedUser account=\"robot\" password=\"r1\" groups=\"bots\" grantedRoles=\"a  b\"/>";
    fServer.start(pConf -> pConf.replace("</users>", vForced + "</users>"));
    assertEquals("{\"account\":\"admin\",\"userType\":\"user\",\"name\":\"admin\",\"isSuperAdmin\":true}", fServer.http(CURRENT, "admin:admin", 200));
    fServer.http(CURRENT, "admin:bad", 401);
    fServer.http(CURRENT, null, 401);
    fServer.http(CURRENT, "nobody:admin", 401);
    fServer.http(CURRENT, "bots:r1", 401);
    assertEquals("{\"account\":\"robot\",\"userType\":\"user\",\"name\":\"robot\",\"groups\":[\"bots\"],\"grantedRoles\":[\"a\",\"b\"]}", fServer.http(CURRENT, "robot:r1", 200));
    fServer.http("/s/nothing", "admin:admin", 404);
    fServer.stop();
    fServer.start(pConf -> pConf.replace("</users>", vForced.replace("r1", "r2") + "</users>"));
    fServer.http(CURRENT, "robot:r1", 401);
    fServer.http(CURRENT, "robot:r2", 200);
  }

  /** Without checkAuth every request is the anonymous user, whatever its credentials. */
  @Test
  public void anonymous() throws Exception {
    fServer.start(pConf -> pConf.replace("checkAuth=\"true\"", "checkAuth=\"false\""));
    String vAnonymous = "{\"account\":\"\",\"userType\":\"user\",\"name\":\"\",\"isAnonymous\":true}";
    assertEquals(vAnonymous, fServer.http(CURRENT, null, 200));
    assertEquals(vAnonymous, fServer.http(CURRENT, "admin:bad", 200));
    assertEquals(vAnonymous, fServer.http(CURRENT, "admin:admin", 200));
    assertEquals(" userUpdt", fServer.http("/s/adminUser?cdAction=RightsCurrentUser", null, 200));
    fServer.http("/s/adminUser?cdAction=List", null, 500);
  }

  /** A batch task not run in the request's thread runs on the executor as the caller, with a database of its own. */
  @Test
  public void executor() throws Exception {
    fServer.start(pConf -> pConf.replace("tasks.SequenceTask\"/>", "tasks.SequenceTask\"/><taskDef localName=\"step\" class=\"" + StepTask.class.getName() + "\"/>"));
    fServer.http("/s/batch?script=<sequence><step synch='false'/></sequence>", "admin:admin", 200);
    String vStatus = null;
    for (int i = 0; i < 100 && (vStatus == null || vStatus.contains("Pending") || vStatus.contains("NotStarted")); i++) {
      Thread.sleep(50);
      vStatus = fServer.http("/s/batch?cdAction=Status&param=1", "admin:admin", 200);
    }
    assertEquals("<sequence taskId=\"1\" status=\"Finished\"><step status=\"Finished\" session=\"admin true pool\"></step></sequence>", vStatus);
  }
}
