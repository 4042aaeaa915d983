package eu.velvevo.wsp.wspsvc.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseServer;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wsp.repos.RepositoryOdb;

import org.junit.Rule;
import org.junit.Test;

/**
 * Life cycle of conf/universe.xml over HTTP, on the sample workspace w1 and its two items: transitions, refusal, roles.
 */
public class WspSvcLifeCycleTest {

  @Rule
  public UniverseServer fServer = new UniverseServer();

  @Test
  public void execTransition() throws Exception {
    Universe vUniverse = fServer.start(null).getUniverse();
    String vUrl = "/s/lifecycle?param=w1&cdAction=ExecTransition&codeTransition=";
    assertEquals("{\"/a.xml\":\"published\",\"/b.xml\":\"published\"}", http(vUrl + "publish&refUris=/a.xml&refUris=/b.xml", 200));
    // publish is allowed only from "?" (no state yet) and draft
    assertTrue(http(vUrl + "publish&refUris=/a.xml", 500).contains("'publish' not found for '/a.xml'"));
    assertEquals("{\"/a.xml\":\"draft\"}", http(vUrl + "revise&refUris=/a.xml", 200));
    // a refUri not found moves no item, not even those before it; a missing refUri is told as such
    assertTrue(http(vUrl + "revise&refUris=/b.xml&refUris=id:999", 500).contains("refUri not found : id:999"));
    assertTrue(http(vUrl + "publish&refUris=/b.xml", 500).contains("'publish' not found for '/b.xml'"));
    assertTrue(http(vUrl + "publish", 500).contains("No refUri defined"));
    // draft adds the role author; published adds reader as author is absent
    ThreadUser.setUser(vUniverse.getUser("admin"));
    try {
      UniverseServer.inDb(() -> {
        RepositoryOdb vRepos = (RepositoryOdb) ((IRepositoryHandler) vUniverse.getService("repository")).getRepository();
        IHWorkspace vWsp = vRepos.getWsp("w1", false);
        assertEquals("[author]", SrcFeatureRoles.getRoles(vWsp.findNodeByUri("/a.xml")).toString());
        assertEquals("[reader]", SrcFeatureRoles.getRoles(vWsp.findNodeByUri("/b.xml")).toString());
        return null;
      });
    } finally {
      ThreadUser.setUser(null);
    }
  }

  /** GET as admin; checks the status, returns the body. */
  String http(String pUrl, int pStatus) throws Exception {
    return fServer.http(pUrl, "admin:admin", pStatus);
  }
}
