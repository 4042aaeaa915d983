/*
 * Starts a server from conf/universe.xml through the UniverseServer rule and drives the adminPack
 * service over HTTP as admin: install, reinstall, list, uninstall.
 */
package eu.velvevo.wsp.service.adminpack;

import static org.junit.Assert.assertEquals;

import eu.velvevo.core.universe.UniverseServer;

import org.junit.Rule;
import org.junit.Test;

/**
 * Admin packs over HTTP, the server started from conf/universe.xml: install, list, uninstall.
 */
public class SvcAdminPackTest {

  @Rule
  public UniverseServer fServer = new UniverseServer();

  @Test
  public void installListUninstall() throws Exception {
    fServer.start(null);
    String vUrl = "/s/adminPack?cdAction=";
    // The reported size is the byte count of the request body, 3 for "abc".
    assertEquals("{\"pack\":{\"name\":\"p1\",\"version\":\"1.0\",\"size\":3}}", fServer.http(vUrl + "InstallPack&param=p1&version=1.0", "admin:admin", "abc", 200));
    fServer.http(vUrl + "InstallPack&param=p1&version=2.0", "admin:admin", "abcd", 200);
    // Installing version 2.0 replaced 1.0: one pack, size 4.
    assertEquals("[{\"name\":\"p1\",\"version\":\"2.0\",\"size\":4}]", fServer.http(vUrl + "ListPacks", "admin:admin", 200));
    assertEquals("", fServer.http(vUrl + "UninstallPack&param=p1", "admin:admin", 200));
    assertEquals("[]", fServer.http(vUrl + "ListPacks", "admin:admin", 200));
    // Uninstalling a pack that is not installed answers with status 500.
    fServer.http(vUrl + "UninstallPack&param=p1", "admin:admin", 500);
  }
}
