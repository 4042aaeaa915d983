package com.velvevo.m.bdp.source.pub.fs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.ScSecurityException;
import eu.velvevo.core.universe.UniverseServer;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.wsp.repos.RepositoryOdb;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
    IDbDriver vDriver = DbDriverProvider.getDbDriver("wsp");
    vDriver.openThreadLocalDatabase();
    try {
      RepositoryOdb vRepos = (RepositoryOdb) vRoot.wGetRepository();
      write(vRepos.createWsp("A", "A", null, null), "/x.xml", "<a/>");
      write(vRepos.createWsp("B", "B", null, null), "/y.xml", "<b/>");
      List<String> vNames = new ArrayList<>();
      for (ISrcNode vNode : vRoot.listChildrenNodes(null)) vNames.add(vNode.getContentName() + vNode.getContentStatus());
      assertEquals("[w12, A2, B2]", vNames.toString());
      ISrcNode vItem = vRoot.findNodeByUri("/A/x.xml");
      assertEquals("/A/x.xml", vItem.getSrcUri());
      try (InputStream vIn = vItem.newInputStream(false)) {
        assertEquals("<a/>", new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
      }
      try {
        vItem.newOutputStream(false);
        fail();
      } catch (ScSecurityException e) {
        // Rights 3: read and list only.
      }
    } finally {
      vDriver.closeThreadLocalDatabase();
    }
  }

  static void write(OdbWspDefinition pWsp, String pUri, String pContent) throws Exception {
    try (OutputStream vOut = pWsp.getSrcRootGen().findNodeByUri(pUri).newOutputStream(false)) {
      vOut.write(pContent.getBytes(StandardCharsets.UTF_8));
    }
  }
}
