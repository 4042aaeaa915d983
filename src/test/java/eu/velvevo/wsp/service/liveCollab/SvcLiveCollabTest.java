package eu.velvevo.wsp.service.liveCollab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.velvevo.core.universe.UniverseServer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Live collaboration over HTTP, the server started from conf/universe.xml with the stand-in collaboration server
 * (stubs/liveCollab/server.js, run by node).
 */
public class SvcLiveCollabTest {

  @ClassRule
  public static UniverseServer sServer = new UniverseServer();

  static String sUrl = "/s/liveCollab?cdAction=";

  static int sWsPort;

  /** Connect gives a token and the ws url; ReconnectServer starts a new server, which knows no earlier client. */
  @Test
  public void connectAndReconnect() throws Exception {
    String vToken = connect("c1");
    assertEquals("{\"wsUrl\":\"ws://localhost:" + sWsPort + "/\",\"token\":null}", sServer.http(sUrl + "ReconnectServer", "admin:admin", 200));
    sServer.http(wsUrl(vToken, "w1"), null, 403);
    connect("c1");
  }

  /** The stand-in server's checkPerm is answered through the executor, for the account of the token's client. */
  @Test
  public void checkPerm() throws Exception {
    assertEquals("{\"wspCd\":\"w2\",\"value\":true}", sServer.http(wsUrl(connect("c2"), "w2"), null, 200));
  }

  /** Connects pClientId as admin, checks the ws url, returns the token. */
  static String connect(String pClientId) throws Exception {
    String vBody = sServer.http(sUrl + "Connect&clientId=" + pClientId, "admin:admin", 200);
    assertTrue(vBody, vBody.matches("\\{\"wsUrl\":\"ws://localhost:" + sWsPort + "/\",\"token\":\"[-0-9a-f]{36}\"\\}"));
    return vBody.substring(vBody.length() - 38, vBody.length() - 2);
  }

  /** The url a client of pToken joins pWspCd with, at the stand-in server. */
  static String wsUrl(String pToken, String pWspCd) {
    return "http://localhost:" + sWsPort + "/?token=" + pToken + "&wspCd=" + pWspCd;
  }

  /** Starts the server and the stand-in on free ports with a temporary data folder. */
  @BeforeClass
  public static void start() throws Exception {
    sWsPort = UniverseServer.freePort();
    sServer.start(pConf -> pConf.replaceFirst("<serverPort value=\"\\d+\"", "<serverPort value=\"" + sWsPort + "\""));
  }
}
