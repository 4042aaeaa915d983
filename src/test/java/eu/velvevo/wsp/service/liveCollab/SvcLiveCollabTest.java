package eu.velvevo.wsp.service.liveCollab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.velvevo.core.universe.UniverseServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.net.ServerSocket;
import java.net.Socket;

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

  /** A server that died is started again on the next Connect. */
  @Test
  public void serverDies() throws Exception {
    connect("c3");
    SvcLiveCollab vSvc = (SvcLiveCollab) sServer.getUniverse().getService("liveCollab");
    ProcessHandle.current().descendants().filter(pP -> pP.info().commandLine().orElse("").contains("--port " + sWsPort)).forEach(ProcessHandle::destroy);
    for (int i = 0; i < 100 && !vSvc.fLiveCollabConnection.isClosed(); i++) Thread.sleep(50);
    connect("c3");
  }

  /** A handler that ends after the service has opened a new link closes its own link, not the new one. */
  @Test
  public void oldHandlerEnds() throws Exception {
    connect("c4");
    SvcLiveCollab vSvc = (SvcLiveCollab) sServer.getUniverse().getService("liveCollab");
    Socket vLink = vSvc.fLiveCollabConnection;
    PipedWriter vOldStream = new PipedWriter();
    vSvc.fLiveCollabConnection = new Socket();
    Thread vOld = vSvc.new LiveCollabMessagesHandler(new PipedReader(vOldStream), null);
    vSvc.fLiveCollabConnection = vLink;
    vOldStream.close();
    vOld.join();
    assertFalse(vLink.isClosed());
  }

  /** A server (here a distant one) that sends a checkPerm before the ack of a newClient: the token is given. */
  @Test
  public void ackAfterCheckPerm() throws Exception {
    SvcLiveCollab vSvc = (SvcLiveCollab) sServer.getUniverse().getService("liveCollab");
    try (ServerSocket vServer = new ServerSocket(0)) {
      vSvc.setDistantServer((pDialog, pNode, pContext) -> "localhost:" + vServer.getLocalPort());
      new Thread(() -> {
        try (Socket vSocket = vServer.accept()) {
          OutputStream vOut = vSocket.getOutputStream();
          InputStream vIn = vSocket.getInputStream();
          vOut.write(("{\"type\":\"context\",\"wsUrl\":\"ws://localhost:" + sWsPort + "/\"}").getBytes());
          while (vIn.read() != '}') continue;
          vOut.write("{\"type\":\"checkPerm\",\"account\":\"admin\",\"clientId\":\"c5\",\"wspCd\":\"w1\"}".getBytes());
          Thread.sleep(300);
          vOut.write("{\"type\":\"ack\"}".getBytes());
          vIn.readAllBytes();
        } catch (Exception e) {
          // the link is closed
        }
      }).start();
      sServer.http(sUrl + "ReconnectServer", "admin:admin", 200);
      connect("c5");
    } finally {
      vSvc.setDistantServer(null);
      sServer.http(sUrl + "ReconnectServer", "admin:admin", 200);
    }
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
