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
    UniverseServer.inDb(() -> {
      RepositoryOdb vRepos = (RepositoryOdb) vRoot.wGetRepository();
      SrcTests.write(vRepos.createWsp("A", "A", null, null).getSrcRootGen().findNodeByUri("/x.xml"), "<a/>");
      SrcTests.write(vRepos.createWsp("B", "B", null, null).getSrcRootGen().findNodeByUri("/y.xml"), "<b/>");
      List<String> vNames = new ArrayList<>();
      for (ISrcNode vNode : vRoot.listChildrenNodes(null)) vNames.add(vNode.getContentName() + vNode.getContentStatus());
      assertEquals("[w12, A2, B2]", vNames.toString());
      ISrcNode vItem = vRoot.findNodeByUri("/A/x.xml");
      assertEquals("/A/x.xml", vItem.getSrcUri());
      assertEquals("<a/>", SrcTests.read(vItem));
      try {
        vItem.newOutputStream(false);
        fail();
      } catch (ScSecurityException e) {
        // Rights 3: read and list only.
      }
      return null;
    });
  }
}
