/*
 * Tests wrapper nodes and contents over a local folder: a forced content type, rights restriction,
 * a transformed view, a node backed by a memory blob, a front end that finds its node by uri, and
 * the NULL objects. setUp writes <a/> into f.xml through its node. Each test wraps fFile or fRoot
 * and checks what the wrapper changes and what it passes through unchanged.
 */
package com.velvevo.src.helpers.util;

import static com.velvevo.src.SrcTests.read;
import static com.velvevo.src.SrcTests.uris;
import static com.velvevo.src.SrcTests.write;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.streams.IStreamsAspect;
import com.velvevo.src.feature.transform.ITransformAspect;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.base.SrcContentWrapper;
import com.velvevo.src.helpers.lnk.TreeSrcNodeLnkProvider;

import eu.velvevo.commons.security.ScSecurityException;
import eu.velvevo.commons.stream.bytes.IBlobWritable;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.stream.bytes.InputStreamByteStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Wrappers and special nodes over a local folder holding f.xml.
 */
public class SrcWrappersTest {
  @Rule
  public TemporaryFolder fTmp = new TemporaryFolder();
  protected ISrcNode fRoot;
  protected ISrcNode fFile;

  @Before
  public void setUp() throws Exception {
    fRoot = FsMiniFactory.newNodeFromCanonicalFile(fTmp.getRoot().getCanonicalFile(), true);
    fFile = fRoot.findNodeChild("f.xml");
    write(fFile, "<a/>");
  }

  @Test
  public void testForcedContentType() throws Exception {
    // The forced type replaces the file's own.
    assertEquals("application/x-t", new SrcNodeForcedContentType(fFile, "application/x-t").getContentType());
    // A child reached through a forced wrapper on the root shows its own type, text/xml, not x/y,
    // and its content reads through.
    ISrcNode vChild = new SrcNodeForcedContentType(fRoot, "x/y").findNodeChild("f.xml");
    assertEquals("text/xml", vChild.getContentType());
    assertEquals("<a/>", read(vChild));
  }

  interface Op {
    void run(ISrcContent pContent) throws Exception;
  }

  /** Each right missing refuses its operation; a granted right lets it through. */
  @Test
  public void testRestrictRights() throws Exception {
    // Paired by index with vOps: 1 read, 2 list, 4 write, 8 remove, 0x20 create file, 0x40 create
    // folder.
    int[] vRights = {1, 2, 4, 8, 0x20, 0x40};
    Op[] vOps = {c -> c.newInputStream(false), c -> c.listChildrenNames(null, 0), c -> c.newOutputStream(false), ISrcContent::removeSrc,
        ISrcContent::createAsFile, ISrcContent::createAsFolder};
    for (int i = 0; i < vRights.length; i++) {
      try {
        // 511 sets the nine low bits, so 511 & ~bit grants every right but the one tested; for i =
        // 2 this gives 507, all but write. Listing uses the folder fRoot, and the other operations
        // use fFile.
        vOps[i].run(new SrcContentRestrictRights(i == 1 ? fRoot : fFile, 511 & ~vRights[i]));
        fail("right " + vRights[i]);
      } catch (ScSecurityException e) {
      }
    }
    // Only the read right: reading works, and getRights returns the 1 given.
    SrcContentRestrictRights vRead = new SrcContentRestrictRights(fFile, 1);
    assertEquals("<a/>", read(vRead));
    assertEquals(1, vRead.getRights());
    // The refresh aspect is still given, but asking for the streams aspect throws rather than
    // returning null.
    assertNotNull(vRead.getAspect(IRefreshAspect.TYPE));
    try {
      vRead.getAspect(IStreamsAspect.TYPE);
      fail();
    } catch (ScSecurityException e) {
    }
    // Removing an absent node returns false even with no rights, instead of throwing.
    assertFalse(new SrcContentRestrictRights(fRoot.findNodeChild("none"), 0).removeSrc());
  }

  /** Content whose transformation gives its text in upper case. */
  static class Upper extends SrcContentWrapper implements ITransformAspect {
    Upper(ISrcContent pSub) {
      super(pSub);
    }

    @Override
    protected Object getAspectForThis(ISrcAspectDef pDef) throws Exception {
      // Answers the transform aspect with itself; other aspects go to the wrapper base.
      return pDef == ITransformAspect.TYPE ? this : super.getAspectForThis(pDef);
    }

    @Override
    public IByteStream transform(HTransformParams pParams) throws Exception {
      // Reads the wrapped text again on each call, so the result follows later writes.
      return new InputStreamByteStream(new ByteArrayInputStream(read(fSubSrcContent).toUpperCase().getBytes(UTF_8)));
    }
  }

  @Test
  public void testTransform() throws Exception {
    // The view reads through the transform aspect of the content it wraps, using the given params.
    SrcContentTransform vTr = new SrcContentTransform(new Upper(fFile), new HTransformParams("upper", null));
    assertEquals("<A/>", read(vTr));
    // Size is the 4 bytes of <A/>, and status 1 reports a file.
    assertEquals(4, vTr.getContentSize());
    assertEquals(1, vTr.getContentStatus());
    // The empty uri names the view itself; any other uri gives the shared NULL content.
    assertSame(vTr, vTr.findContentByUri(""));
    assertSame(ISrcContent.NULL, vTr.findContentByUri("x"));
    assertNull(vTr.getAspect(IStreamsAspect.TYPE));
    // fFile has no transform aspect, so this view is absent: null text, size 0, status -1.
    SrcContentTransform vNone = new SrcContentTransform(fFile, new HTransformParams("upper", null));
    assertNull(read(vNone));
    assertEquals(0, vNone.getContentSize());
    assertEquals(-1, vNone.getContentStatus());
  }

  /** Blob in memory, written by replacement. */
  static class Blob implements IBlobWritable {
    /**
     * Replaced whole each time a stream from asOutputStream is closed.
     */
    byte[] fBytes;

    public String getContentType() {
      return null;
    }

    public InputStream getInputStream(boolean pBuffered) {
      return new ByteArrayInputStream(fBytes);
    }

    public long getLength() {
      return fBytes.length;
    }

    public OutputStream asOutputStream(boolean pAppend, boolean pBuffered) {
      return new ByteArrayOutputStream() {
        // The written bytes reach fBytes only on close.
        public void close() {
          fBytes = toByteArray();
        }
      };
    }
  }

  @Test
  public void testBlob() throws Exception {
    // Node at /m over the blob; the date 1234 and the type text/plain come from here, not from the
    // blob, whose type is null.
    SrcNodeFromBlob vNode = new SrcNodeFromBlob("/m", new Blob(), 1234L, "text/plain");
    write(vNode, "abc");
    assertEquals("abc", read(vNode));
    // Status 1 and size 3 come from the written abc; the tree date is the 1234 passed in.
    assertEquals(List.of(1, 3L, "text/plain", 1234L), List.of(vNode.getContentStatus(), vNode.getContentSize(), vNode.getContentType(), vNode.getTreeLastModif()));
  }

  @Test
  public void testFrontEnd() throws Exception {
    TreeSrcNodeLnkProvider vServer = new TreeSrcNodeLnkProvider();
    // Looks up /x in a link tree that has no leaf there yet.
    SrcNodeFrontEnd vNode = new SrcNodeFrontEnd(vServer.getTreeRoot(), "/x");
    assertEquals(-1, vNode.getContentStatus());
    vServer.addLeaf("/x", fFile);
    // A leaf added later is not seen until refresh; refresh returns true, and the node then reads
    // f.xml.
    assertEquals(-1, vNode.getContentStatus());
    assertTrue(vNode.refresh());
    assertEquals("<a/>", read(vNode));
    // With an empty uri the front end stands for fRoot itself and lists /f.xml.
    assertEquals(List.of("/f.xml"), uris(new SrcNodeFrontEnd(fRoot, "").listChildrenNodes(null)));
  }

  @Test
  public void testNulls() throws Exception {
    // The NULL content and a child of the NULL node both behave as absent.
    for (ISrcContent vNull : new ISrcContent[] {ISrcContent.NULL, ISrcNode.NULL.findNodeChild("x")}) {
      assertEquals(-1, vNull.getContentStatus());
      assertNull(vNull.newInputStream(false));
      assertNull(vNull.listChildrenNames(null, 0));
      assertFalse(vNull.createAsFile());
    }
    // A child of the NULL node still gets a uri built from its name.
    assertEquals("/x", ISrcNode.NULL.findNodeChild("x").getSrcUri());
  }
}
