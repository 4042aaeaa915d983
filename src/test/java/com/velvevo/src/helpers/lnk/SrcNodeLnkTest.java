/*
 * Tests link trees that map uris onto nodes of a local folder, and front-end links that expose one
 * folder of it, some with restricted rights. setUp writes a/x.xml and a/sub/y.txt, then mounts
 * three leaves in fTree: the file at /docs/x.xml, the folder a at /docs/folder, and the nested
 * file at /doc/y.txt. The tests walk the mounted tree and resolve relative, absolute and id paths
 * from a node inside it. They also check that operations the rights leave out throw
 * ScSecurityException.
 */
package com.velvevo.src.helpers.lnk;

import static com.velvevo.src.SrcTests.read;
import static com.velvevo.src.SrcTests.uris;
import static com.velvevo.src.SrcTests.write;
import static org.junit.Assert.*;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.paths.IPathResolverAspect;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.security.ScSecurityException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Link trees over a local folder holding a/x.xml and a/sub/y.txt.
 */
public class SrcNodeLnkTest {
  @Rule
  public TemporaryFolder fTmp = new TemporaryFolder();
  protected ISrcNode fRoot;
  /**
   * JUnit makes a new instance of the class for each test, so every test starts with an empty
   * provider.
   */
  protected TreeSrcNodeLnkProvider fTree = new TreeSrcNodeLnkProvider();

  @Before
  public void setUp() throws Exception {
    fRoot = FsMiniFactory.newNodeFromCanonicalFile(fTmp.getRoot().getCanonicalFile(), true);
    // Writing through nodes whose folders do not exist yet creates a and a/sub.
    write(fRoot.findNodeByUri("a/x.xml"), "x");
    write(fRoot.findNodeByUri("a/sub/y.txt"), "y");
    fTree.addLeaf("/docs/x.xml", fRoot.findNodeByUri("a/x.xml"));
    // A folder leaf: its whole subtree shows under /docs/folder.
    fTree.addLeaf("/docs/folder", fRoot.findNodeChild("a"));
    fTree.addLeaf("/doc/y.txt", fRoot.findNodeByUri("a/sub/y.txt"));
  }

  @Test
  public void testTreeProvider() throws Exception {
    ISrcNodeLnk vRoot = fTree.getTreeRoot();
    // The tree root is a folder.
    assertEquals(2, vRoot.getContentStatus());
    // Leaves keep their full mounted uris as node uris.
    assertEquals(List.of("/docs/folder", "/docs/x.xml"), uris(vRoot.findNodeChild("docs").listChildrenNodes(null)));
    // Going below a folder leaf walks into the mounted folder: /docs/folder/sub/y.txt is
    // a/sub/y.txt.
    ISrcNode vY = vRoot.findNodeByUri("/docs/folder/sub/y.txt");
    assertEquals("/docs/folder/sub/y.txt", vY.getSrcUri());
    assertEquals("y", read(vY));
    // /docs counts as occupied though it is only a parent of leaves; /free does not.
    assertEquals(List.of(true, true, false), List.of(fTree.isUriOccupied("/docs"), fTree.isUriOccupied("/doc/y.txt"), fTree.isUriOccupied("/free")));
    List<String> vNames = new ArrayList<>(vRoot.listChildrenNames(null, 0));
    vNames.sort(null);
    assertEquals(List.of("doc", "docs"), vNames);
    // /doc/y.txt is a file leaf, so a leaf below it is refused with false.
    assertFalse(fTree.addLeaf("/doc/y.txt/z", fRoot));
  }

  @Test
  public void testPathResolution() throws Exception {
    ISrcNodeLnk vRoot = fTree.getTreeRoot();
    // Resolution runs from the node at /docs/folder/sub/y.txt.
    IPathResolverAspect vY = vRoot.findNodeByUri("/docs/folder/sub/y.txt").getAspect(IPathResolverAspect.TYPE);
    assertEquals("x", read(vY.findNodeByPath("../x.xml", true)));
    // Redundant ./ and .. segments are folded into a plain uri.
    assertEquals("/docs/folder/x.xml", vY.findNodeByPath("./../../x.xml", false).getSrcUri());
    // The doubled slash is collapsed, so /docs//x.xml names /docs/x.xml.
    assertEquals("/docs/x.xml", vY.findNodeByPath("/docs//x.xml", false).getSrcUri());
    // Absolute paths resolve from the tree root, so they reach a leaf outside /docs.
    assertEquals("y", read(vY.findNodeByPath("/doc/y.txt", true)));
    // Climbing above the root gives the shared NULL node, not null or an exception.
    assertSame(ISrcNodeLnk.NULL, vY.findNodeByPath("../../../../..", false));
    // The base supplies the aspect that maps ids to uris; it returns null for any other aspect.
    fTree.setBase(new ISrcAspectable() {
      @SuppressWarnings("unchecked")
      public <T> T getAspect(ISrcAspectDef<T> pDef) {
        // Only id:7 is known, and it maps to /docs/x.xml.
        return pDef == IFindUriByIdAspect.TYPE ? (T) (IFindUriByIdAspect) pId -> pId.equals("id:7") ? "/docs/x.xml" : null : null;
      }
    });
    // The id resolves through the base to /docs/x.xml, whose text is x.
    assertEquals("x", read(vY.findNodeByPath("id:7", false)));
  }

  /** Resolving from a node whose uri starts the path but is not its ancestor. */
  @Test
  public void testAbsolutePathFromSiblingPrefix() throws Exception {
    IPathResolverAspect vDoc = fTree.getTreeRoot().findNodeByUri("/doc/y.txt").getAspect(IPathResolverAspect.TYPE);
    // The string /doc starts /docs/x.xml, but /doc is not one of its folders; the result is still
    // the root's /docs/x.xml.
    assertEquals("/docs/x.xml", vDoc.findNodeByPath("/docs/x.xml", false).getSrcUri());
  }

  @Test
  public void testFrontEndLinks() throws Exception {
    // Front end over the child a of the local root; with no link parent, its children get uris
    // relative to it: /sub and /x.xml.
    ISrcNodeLnk vRw = new SrcNodeLnkFrontEnd(fRoot, "a").setNodeLnkParent(null);
    assertEquals(List.of("/sub", "/x.xml"), uris(vRw.listChildrenNodes(null)));
    // Writes go through to the local folder.
    write(vRw.findNodeChild("n.txt"), "n");
    assertEquals("n", read(fRoot.findNodeByUri("a/n.txt")));
    // With rights 3, the read below works, while writing, removing and creating throw.
    ISrcNodeLnk vRo = new SrcNodeLnkFrontEndRestrictRights(fRoot, "a", 3).setNodeLnkParent(null);
    ISrcNode vX = vRo.findNodeChild("x.xml");
    assertEquals("x", read(vX));
    assertRefused(() -> vX.newOutputStream(false));
    assertRefused(() -> vX.removeSrc());
    assertRefused(() -> vRo.findNodeChild("new").createAsFile());
  }

  /** Rights of restricted links: children keep them, writing an absent content needs the create right. */
  @Test
  public void testRestrictedRights() throws Exception {
    // With rights 1 | 2 | 4, y.txt two levels down can be written, but writing new.txt, which is
    // absent, throws.
    ISrcNodeLnk vW = new SrcNodeLnkFrontEndRestrictRights(fRoot, "a", 1 | 2 | 4).setNodeLnkParent(null);
    write(vW.findNodeByUri("/sub/y.txt"), "w");
    assertEquals("w", read(fRoot.findNodeByUri("a/sub/y.txt")));
    assertRefused(() -> vW.findNodeChild("new.txt").newOutputStream(false));
    // Rights 0 refuse even listing, reading and the tree date.
    ISrcNodeLnk vNone = new SrcNodeLnkFrontEndRestrictRights(fRoot, "a", 0).setNodeLnkParent(null);
    assertRefused(() -> vNone.listChildrenNodes(null));
    assertRefused(() -> vNone.findNodeChild("x.xml").newInputStream(false));
    assertRefused(() -> vNone.getTreeLastModif());
  }

  /**
   * Like Runnable but allowed to throw, so lambdas can call methods that declare Exception.
   */
  interface Op {
    void run() throws Exception;
  }

  /**
   * Passes only on ScSecurityException; other exceptions propagate and fail the test, and a normal
   * return reaches fail.
   */
  static void assertRefused(Op pOp) throws Exception {
    try {
      pOp.run();
      fail("not refused");
    } catch (ScSecurityException e) {
    }
  }
}
