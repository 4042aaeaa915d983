package eu.velvevo.core.universe;

import static org.junit.Assert.assertEquals;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.SrcTests;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.wsp.repos.RepositoryOdb;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Test rule: starts the server as UniverseStart does, on conf/universe.xml (edited, its port a free one) and a data
 * folder kept across restarts; stops it after the test. Calls it over HTTP with Basic authentication.
 */
public class UniverseServer extends ExternalResource {

  protected final TemporaryFolder fTmp = new TemporaryFolder();

  protected UniverseStart fStart;

  protected String fUrl;

  /** Starts with conf/universe.xml as pEdit (null: none) changes it. */
  public UniverseServer start(UnaryOperator<String> pEdit) throws Exception {
    int vPort = freePort();
    String vConf = Files.readString(Paths.get("conf/universe.xml")).replaceFirst("port=\"\\d+\"", "port=\"" + vPort + "\"");
    File vFile = new File(fTmp.getRoot(), "universe.xml");
    Files.writeString(vFile.toPath(), pEdit != null ? pEdit.apply(vConf) : vConf);
    fStart = UniverseStart.start(new String[] {vFile.getPath(), new File(fTmp.getRoot(), "data").getPath()});
    fUrl = "http://localhost:" + vPort;
    return this;
  }

  public void stop() {
    if (fStart != null) fStart.stop();
    fStart = null;
  }

  public Universe getUniverse() {
    return fStart.fUniverse;
  }

  /** The object loaded by the configuration that is a pType. */
  public <T> T getLoaded(Class<T> pType) {
    for (IFragmentSaxHandler vLoader : fStart.fLoaders) {
      Object vObj = vLoader instanceof IObjectLoader ? ((IObjectLoader<?>) vLoader).getLoadedObject() : null;
      if (pType.isInstance(vObj)) return pType.cast(vObj);
    }
    return null;
  }

  /** Runs pTask with the database "wsp" open in the thread. */
  public static <T> T inDb(Callable<T> pTask) throws Exception {
    IDbDriver vDriver = DbDriverProvider.getDbDriver("wsp");
    vDriver.openThreadLocalDatabase();
    try {
      return pTask.call();
    } finally {
      vDriver.closeThreadLocalDatabase();
    }
  }

  /** In inDb: the node pUri, holding pContent, of a new workspace pWspCode. */
  public static ISrcNode newWspNode(String pWspCode, String pUri, String pContent) throws Exception {
    ISrcNode vNode = new RepositoryOdb(null, DbDriverProvider.getDbDriver("wsp"), null, null).createWsp(pWspCode, pWspCode, null, null).getSrcRootGen().findNodeByUri(pUri);
    SrcTests.write(vNode, pContent);
    return vNode;
  }

  public static int freePort() throws Exception {
    try (ServerSocket vSocket = new ServerSocket(0)) {
      return vSocket.getLocalPort();
    }
  }

  /** GET pPath (on this server if it starts with /) as pCredentials "account:password" (null: none); checks the status, returns the body. */
  public String http(String pPath, String pCredentials, int pStatus) throws Exception {
    return http(pPath, pCredentials, null, pStatus);
  }

  /** As above, pBody (if not null) sent as the request body. Characters not allowed in an URL are escaped. */
  public String http(String pPath, String pCredentials, String pBody, int pStatus) throws Exception {
    StringBuilder vUrl = new StringBuilder(pPath.startsWith("/") ? fUrl : "");
    for (char vChar : pPath.toCharArray()) vUrl.append(" \"<>[]{}|^`\\".indexOf(vChar) >= 0 ? String.format("%%%02X", (int) vChar) : String.valueOf(vChar));
    HttpURLConnection vCon = (HttpURLConnection) new URL(vUrl.toString()).openConnection();
    if (pCredentials != null) vCon.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pCredentials.getBytes(StandardCharsets.UTF_8)));
    vCon.setReadTimeout(10000);
    if (pBody != null) {
      vCon.setDoOutput(true);
      vCon.setRequestProperty("Content-Type", "application/octet-stream");
      try (OutputStream vOut = vCon.getOutputStream()) {
        vOut.write(pBody.getBytes(StandardCharsets.UTF_8));
      }
    }
    assertEquals(pStatus, vCon.getResponseCode());
    try (InputStream vIn = pStatus < 400 ? vCon.getInputStream() : vCon.getErrorStream()) {
      return vIn == null ? "" : new String(vIn.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Override
  protected void before() throws Throwable {
    fTmp.create();
  }

  @Override
  protected void after() {
    stop();
    fTmp.delete();
  }
}
