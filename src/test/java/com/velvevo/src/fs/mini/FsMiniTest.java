/*
 * Tests source nodes over a local folder made by FsMiniFactory: creation, reading and writing,
 * listing, dates, moving and removal. setUp builds the root node over the canonical path of a
 * fresh temporary folder. Each test then reaches nodes by child name or by uri and checks them
 * against the real files. getContentStatus gives -1 for an absent node and 2 for a folder.
 * listChildrenNames takes 1 for files, 2 for folders and 0 for both.
 */
package com.velvevo.src.fs.mini;

import static com.velvevo.src.SrcTests.read;
import static com.velvevo.src.SrcTests.uris;
import static com.velvevo.src.SrcTests.write;
import static org.junit.Assert.*;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A local folder seen as source nodes.
 */
public class FsMiniTest {
  @Rule
  public TemporaryFolder fTmp = new TemporaryFolder();
  protected File fDir;
  protected ISrcNode fRoot;

  @Before
  public void setUp() throws Exception {
    // The same canonical fDir builds the File paths the tests check, so nodes and files name the
    // same place.
    fDir = fTmp.getRoot().getCanonicalFile();
    fRoot = FsMiniFactory.newNodeFromCanonicalFile(fDir, true);
  }

  @Test
  public void testLocalFolder() throws Exception {
    // Finding a child does not create it: the node reports -1 until createAsFolder runs.
    ISrcNode vA = fRoot.findNodeChild("a");
    assertEquals(-1, vA.getContentStatus());
    assertTrue(vA.createAsFolder());
    assertEquals(2, vA.getContentStatus());
    ISrcNode vX = vA.findNodeChild("x.txt");
    write(vX, "hello");
    assertEquals("/a/x.txt", vX.getSrcUri());
    // The uri is accepted without its leading slash.
    assertEquals("hello", read(fRoot.findNodeByUri("a/x.txt")));
    // Size in bytes: hello is 5 bytes.
    assertEquals(5, vX.getContentSize());
    assertNull(vX.getContentType());
    // Creating a/sub/y.txt also creates the missing folder sub, which then shows in the listing of
    // a.
    assertTrue(fRoot.findNodeByUri("a/sub/y.txt").createAsFile());
    // Sorted because the order of the unfiltered listing is not asserted.
    List<String> vAll = new ArrayList<>(vA.listChildrenNames(null, 0));
    vAll.sort(null);
    assertEquals(List.of("sub", "x.txt"), vAll);
    assertEquals(List.of("sub"), vA.listChildrenNames(null, 2));
    assertEquals(List.of("x.txt"), vA.listChildrenNames(null, 1));
    // A given list is appended to, not cleared, so z stays first.
    List<String> vGiven = new ArrayList<>(List.of("z"));
    vA.listChildrenNames(vGiven, 2);
    assertEquals(List.of("z", "sub"), vGiven);
    assertEquals(List.of("/a/sub", "/a/x.txt"), uris(vA.listChildrenNodes(null)));
    // Whole seconds, 100 s in the past, so file systems that keep only seconds store the value
    // exactly and it differs from the write time.
    long vTime = System.currentTimeMillis() / 1000 * 1000 - 100000;
    new File(fDir, "a/x.txt").setLastModified(vTime);
    assertEquals(vTime, vX.getLastModif());
    ISrcNode vR = vA.findNodeChild("r.txt");
    // After the move the source reports -1 and the target holds the text.
    SrcFeatureCopyMove.move(vX, vR, null);
    assertEquals(-1, vX.getContentStatus());
    assertEquals("hello", read(vR));
    // Removes the folder together with r.txt and sub/y.txt.
    assertTrue(vA.removeSrc());
    assertFalse(new File(fDir, "a").exists());
  }

  /** Writing replaces, creation and removal report what they did, files have no children. */
  @Test
  public void testContentRules() throws Exception {
    ISrcNode vX = fRoot.findNodeChild("x.txt");
    write(vX, "hello");
    // The second write replaces the text instead of appending to it.
    write(vX, "hi");
    assertEquals("hi", read(vX));
    assertFalse(vX.createAsFile());
    assertNull(vX.listChildrenNames(null, 0));
    assertNull(vX.listChildrenNodes(null));
    // A folder has no input stream.
    assertNull(fRoot.newInputStream(false));
    ISrcNode vZ = fRoot.findNodeChild("z");
    // Removing an absent node returns false, and reading it gives null.
    assertFalse(vZ.removeSrc());
    assertNull(read(vZ));
  }

  /** The tree date is the newest of the descendants, the content of .svn folders apart. */
  @Test
  public void testTreeLastModif() throws Exception {
    ISrcNode vA = fRoot.findNodeChild("a");
    vA.findNodeByUri("a/b/c.txt").createAsFile();
    vA.findNodeByUri("a/.svn/e").createAsFile();
    long vOld = System.currentTimeMillis() / 1000 * 1000 - 100000;
    // Dates are set after the files are created, because creating an entry updates its folder's
    // date.
    for (String vPath : new String[] {"a/.svn", "a/b", "a"})
      new File(fDir, vPath).setLastModified(vOld);
    new File(fDir, "a/b/c.txt").setLastModified(vOld + 5000);
    // e at vOld + 9000 would win if counted; the expected vOld + 5000 is the date of c.txt.
    new File(fDir, "a/.svn/e").setLastModified(vOld + 9000);
    assertEquals(vOld + 5000, vA.getTreeLastModif());
  }
}
