/*
 * Starts a server from the universe configuration and checks the publication root in two ways.
 * Through its node API, each workspace of the repository is listed as a folder whose items can be
 * read but not written. Over HTTP under /pub, workspaces and items are listed one per line and
 * contents are served, while unknown paths get 404 and wrong credentials 401. The workspace
 * listing is also checked after a restart.
 */
package com.velvevo.m.bdp.source.pub.fs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.SrcTests;

import eu.velvevo.commons.security.ScSecurityException;
import eu.velvevo.core.universe.UniverseServer;
import eu.velvevo.wsp.repos.RepositoryOdb;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * Publication root set up by the universe configuration: each workspace of the repository is a read-only folder.
 */
public class WSourcePubFs2RootTest {

  @Rule
  public UniverseServer fServer = new UniverseServer();

  @Test
  public void browseReadOnly() throws Exception {
    WSourcePubFs2Root vRoot = fServer.start(null).getLoaded(WSourcePubFs2Root.class);
    // Workspaces are created and written inside the database context that inDb provides.
    UniverseServer.inDb(() -> {
      RepositoryOdb vRepos = (RepositoryOdb) vRoot.wGetRepository();
      SrcTests.write(vRepos.createWsp("A", "A", null, null).getSrcRootGen().findNodeByUri("/x.xml"), "<a/>");
      SrcTests.write(vRepos.createWsp("B", "B", null, null).getSrcRootGen().findNodeByUri("/y.xml"), "<b/>");
      List<String> vNames = new ArrayList<>();
      // Each entry is its name plus its content status: the configured w1 comes first, then A and
      // B, each with status 2.
      for (ISrcNode vNode : vRoot.listChildrenNodes(null)) vNames.add(vNode.getContentName() + vNode.getContentStatus());
      assertEquals("[w12, A2, B2]", vNames.toString());
      ISrcNode vItem = vRoot.findNodeByUri("/A/x.xml");
      assertEquals("/A/x.xml", vItem.getSrcUri());
      assertEquals("<a/>", SrcTests.read(vItem));
      try {
        // An output stream on a published item must be refused with ScSecurityException; reaching
        // fail() means the write was allowed.
        vItem.newOutputStream(false);
        fail();
      } catch (ScSecurityException e) {
        // Rights 3: read and list only.
      }
      return null;
    });
  }

  @Test
  public void servedOverHttp() throws Exception {
    // Before any workspace is added, the root lists only w1.
    assertEquals("w1\n", fServer.start(null).http("/pub/", "admin:admin", 200));
    UniverseServer.inDb(() -> {
      RepositoryOdb vRepos = (RepositoryOdb) fServer.getLoaded(WSourcePubFs2Root.class).wGetRepository();
      ISrcNode vRoot = vRepos.createWsp("w2", "W2", null, null).getSrcRootGen();
      // Twelve files at the top plus the folder sp, so the listing of /pub/w2 has 13 lines.
      for (int i = 0; i < 12; i++) SrcTests.write(vRoot.findNodeByUri("/c" + i + ".xml"), "<c" + i + "/>");
      SrcTests.write(vRoot.findNodeByUri("/sp/d.xml"), "<d/>");
      return null;
    });
    assertEquals("w1\nw2\n", fServer.http("/pub/", "admin:admin", 200));
    fServer.stop();
    // After the restart the listing still holds w2, and /pub without a trailing slash gives the
    // same result.
    fServer.start(null);
    assertEquals("w1\nw2\n", fServer.http("/pub", "admin:admin", 200));
    // Listings are sorted before comparison, so the order in which they are served is not
    // asserted.
    assertEquals("[a.xml, b.xml]", sortedLines(fServer.http("/pub/w1/", "admin:admin", 200)));
    assertEquals(13, fServer.http("/pub/w2", "admin:admin", 200).split("\n").length);
    assertEquals("[d.xml]", sortedLines(fServer.http("/pub/w2/sp/", "admin:admin", 200)));
    assertEquals("<doc><title>Sample A</title><p>First paragraph.</p><p>Second paragraph.</p></doc>", fServer.http("/pub/w1/a.xml", "admin:admin", 200).trim());
    assertEquals("<c11/>", fServer.http("/pub/w2/c11.xml", "admin:admin", 200));
    // An unknown workspace and an unknown item both give 404; a wrong password gives 401.
    fServer.http("/pub/nowsp/x.xml", "admin:admin", 404);
    fServer.http("/pub/w1/no.xml", "admin:admin", 404);
    fServer.http("/pub/w1/a.xml", "admin:wrong", 401);
  }

  /**
   * Splits on newlines and sorts in natural order, so listings compare regardless of the order
   * served.
   */
  protected static String sortedLines(String pText) {
    List<String> vLines = new ArrayList<>(List.of(pText.split("\n")));
    vLines.sort(null);
    return vLines.toString();
  }
}
