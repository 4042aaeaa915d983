/*
 * Exercises RepositoryOdb loaded from conf/universe.xml through the base class, whose open and wsp
 * reopen the database and set the thread user. The tests cover workspace creation and listing
 * across a reopen, writing items and their ids, copy, move, trash and restore, multi-resource
 * items, search and unknown item types. Items are read back through item, which gives the item
 * aspect of the node at a uri.
 */
package eu.velvevo.wsp.repos;

import static com.velvevo.src.SrcTests.*;
import static org.junit.Assert.*;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.NoItemTypeFoundException;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.module.save.automultires.HModuleSaveAutoMultiRes;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove.IfTargetExist;
import com.velvevo.src.feature.history.IRestoreNodeAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.wsp.src.search.SearchExecutorWspTest;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Workspaces of the repository and their items, saved through the item types of conf/universe.xml.
 */
public class RepositoryOdbTest extends RepositoryOdbTestBase {

  /**
   * Workspace codes in the iteration order of the repository.
   */
  static List<String> codes(RepositoryOdb pRepos) {
    List<String> vCodes = new ArrayList<>();
    for (IWspDefinition vDef : pRepos) vCodes.add(vDef.getWspCode());
    return vCodes;
  }

  /**
   * Item aspect of the node at pUri; tests expect null where no item is saved.
   */
  static IItem item(IHWorkspace pWsp, String pUri) throws Exception {
    return pWsp.findNodeByUri(pUri).getAspect(IWspSrc.ITEM_ASPECT_TYPE);
  }

  /** w1 is declared in conf/universe.xml: created with the items of conf/sample/w1, once. */
  @Test
  public void createListReopen() throws Exception {
    RepositoryOdb vRepos = open(null);
    vRepos.createWsp("w2", "Title 2", "Desc", Map.of("k", "v"));
    try {
      // Creating a workspace whose code exists fails with "already exists".
      vRepos.createWsp("w1", "Again", null, null);
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage().contains("already exists"));
    }
    // In the sample, b.xml has an attribute whose reference is /a.xml.
    assertEquals("/a.xml", item(vRepos.getWsp("w1", true), "/b.xml").getAttrs().next().getRefUri());
    write(vRepos.getWsp("w1", true).findNodeByUri("/a.xml"), "<doc/>");
    vRepos = open(null);
    // With no thread database session, listing throws; after the session is reopened, the same
    // repository lists again.
    fDriver.closeThreadLocalDatabase();
    try {
      codes(vRepos);
      fail();
    } catch (RuntimeException e) {
      // No database session in the thread: read again on the next use.
    }
    fDriver.openThreadLocalDatabase();
    assertEquals(List.of("w1", "w2"), codes(vRepos));
    OdbWspDefinition vDef = vRepos.getWspDefinition("w2");
    // Title, description and properties of w2 are read from the WSP extension of its root record.
    ValueWsp vWsp = ((IValueSrcContent<?>) fDriver.getThreadLocalDatabase().loadValue(vDef.getRootRid())).getExtension(WspOdbTypes.WSP);
    assertEquals("Title 2 Desc v", vWsp.getTitle() + " " + vWsp.getDescription() + " " + vWsp.getProperties().getPojo("k"));
    // Content written before the reopen is kept.
    assertEquals("<doc/>", read(vRepos.getWsp("w1", true).findNodeByUri("/a.xml")));
  }

  @Test
  public void writeItem() throws Exception {
    IHWorkspace vWsp = wsp();
    assertTrue(vWsp.findNodeByUri("/s").createAsFolder());
    ISrcNode vA = vWsp.findNodeByUri("/s/a.xml");
    ((WspSrcNodeItem) vA).writeFrom(new ByteArrayInputStream("<doc><title>A</title><x ref=\"/s/b.xml\"/></doc>".getBytes()));
    // The node is looked up again after the write.
    vA = vWsp.findNodeByUri("/s/a.xml");
    assertEquals("<doc><title>A</title><x ref=\"/s/b.xml\"/></doc>", read(vA));
    IItem vItem = item(vWsp, "/s/a.xml");
    // The title comes from the title element, and the single attribute from the ref.
    assertEquals("A 1", vItem.getTitle() + " " + vItem.countAttrs());
    // The item node carries the last-modified time of its sub-node.
    assertEquals(((WspSrcNodeItem) vA).getSubSrcNode().getLastModif(), vA.getLastModif());
    assertTrue(vWsp.findNodeByUri("/s/e.xml").createAsFile());
    assertEquals(2, vWsp.findNodeByUri("/s").listChildrenNodes(null).size());
    String vId = SrcFeatureIds.getOrCreateSrcId(vA);
    assertTrue(SrcFeatureIds.isSrcId(vId));
    // The id resolves to the uri from any node of the workspace.
    assertEquals("/s/a.xml", vWsp.findNodeByUri("/s/e.xml").getAspect(IFindUriByIdAspect.TYPE).findUriById(vId));
    assertTrue(vWsp.findNodeByUri("").getAspect(IFindNodeByIdAspect.TYPE).findNodeById(vId) instanceof WspSrcNodeItem);
  }

  @Test
  public void copyMoveTrash() throws Exception {
    IHWorkspace vWsp = wsp();
    write(vWsp.findNodeByUri("/s/a.xml"), "<doc><title>A</title></doc>");
    write(vWsp.findNodeByUri("/s/b.xml"), "<doc><x ref=\"/s/a.xml\"/></doc>");
    // a has no id: moved by copy, its pointers renamed
    SrcFeatureCopyMove.move(vWsp.findNodeByUri("/s/a.xml"), vWsp.findNodeByUri("/t/a2.xml"), ifExist(IfTargetExist.replace));
    // Status -1 at the old uri after the move.
    assertEquals(-1, vWsp.findNodeByUri("/s/a.xml").getContentStatus());
    assertTrue(read(vWsp.findNodeByUri("/s/b.xml")).endsWith("<doc><x ref=\"/t/a2.xml\"/></doc>"));
    // copy of a folder, then merge of a folder into it
    SrcFeatureCopyMove.copy(vWsp.findNodeByUri("/s"), vWsp.findNodeByUri("/c"), ifExist(IfTargetExist.replace));
    write(vWsp.findNodeByUri("/n/d.xml"), "<doc/>");
    // mergeChildren adds the children of /n into /c instead of replacing it.
    SrcFeatureCopyMove.move(vWsp.findNodeByUri("/n"), vWsp.findNodeByUri("/c"), ifExist(IfTargetExist.mergeChildren));
    assertEquals("[b.xml, d.xml]", vWsp.findNodeByUri("/c").listChildrenNames(null, 0).toString());
    assertEquals(-1, vWsp.findNodeByUri("/n").getContentStatus());
    // trash and restore
    assertTrue(vWsp.findNodeByUri("/c/b.xml").removeSrc());
    assertNull(item(vWsp, "/c/b.xml"));
    // Trashed nodes are reached through the root of fDef, not through the workspace.
    List<ISrcNode> vTrash = SrcFeatureHistory.getTrashedNodes(fDef.getSrcRootGen().findNodeByUri("/c"));
    assertEquals(1, vTrash.size());
    assertEquals(1, vTrash.get(0).getContentStatus());
    // restoreNode(null) puts the node back at its old uri, with its item and content.
    assertEquals("/c/b.xml", vTrash.get(0).getAspect(IRestoreNodeAspect.TYPE).restoreNode(null).getSrcUri());
    assertEquals(1, item(vWsp, "/c/b.xml").countAttrs());
    assertTrue(read(vWsp.findNodeByUri("/c/b.xml")).endsWith("<doc><x ref=\"/t/a2.xml\"/></doc>"));
  }

  /** A move keeps the ScId (pointers by id follow); a folder restored from the trash is a folder again. */
  @Test
  public void moveKeepsScIdRestoreFolder() throws Exception {
    IHWorkspace vWsp = wsp();
    write(vWsp.findNodeByUri("/s/a.xml"), "<doc><title>A</title></doc>");
    String vId = SrcFeatureIds.getOrCreateSrcId(vWsp.findNodeByUri("/s/a.xml"));
    // Moved after getting an id, so the id follows the node.
    SrcFeatureCopyMove.move(vWsp.findNodeByUri("/s/a.xml"), vWsp.findNodeByUri("/t/a2.xml"), ifExist(IfTargetExist.replace));
    assertEquals(vId, SrcFeatureIds.getSrcId(vWsp.findNodeByUri("/t/a2.xml")));
    assertEquals("/t/a2.xml", SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vId).getSrcUri());
    assertEquals("A", item(vWsp, "/t/a2.xml").getTitle());
    assertNull(item(vWsp, "/s/a.xml"));
    // Trashing the folder /t also takes a2.xml.
    assertTrue(vWsp.findNodeByUri("/t").removeSrc());
    assertEquals(-1, fDef.getSrcRootGen().findNodeByUri("/t/a2.xml").getContentStatus());
    ISrcNode vTrashed = SrcFeatureHistory.getTrashedNodes(fDef.getSrcRootGen()).get(0);
    // The trashed folder has status 2, the same status /t has after the restore.
    assertEquals(2, vTrashed.getContentStatus());
    vTrashed.getAspect(IRestoreNodeAspect.TYPE).restoreNode(null);
    assertEquals(2, vWsp.findNodeByUri("/t").getContentStatus());
    assertEquals("A", item(vWsp, "/t/a2.xml").getTitle());
  }

  @Test
  public void multiResItem() throws Exception {
    IHWorkspace vWsp = wsp();
    write(vWsp.findNodeByUri("/m/doc.mxml"), "<doc><title>M</title></doc>");
    // Writing a .mxml node writes the sub-node of the same name inside it.
    assertEquals("<doc><title>M</title></doc>", read(vWsp.findNodeByUri("/m/doc.mxml/doc.mxml")));
    IItem vItem = item(vWsp, "/m/doc.mxml");
    assertEquals("M", vItem.getTitle());
    // The item reports a missing file until meta.xml is written.
    assertNotNull(vItem.getContentProblemByCode("system.missingfile"));
    write(vWsp.findNodeByUri("/m/doc.mxml/meta.xml"), "<meta><y ref=\"/s/b.xml\"/></meta>");
    vItem = item(vWsp, "/m/doc.mxml");
    assertNull(vItem.getContentProblemByCode("system.missingfile"));
    assertEquals(1, vItem.countAttrs());
    // Empty content raises an empty-file problem.
    write(vWsp.findNodeByUri("/m/doc.mxml"), "");
    assertNotNull(item(vWsp, "/m/doc.mxml").getContentProblemByCode("system.emptyfile"));
    // Entries that only warn leave the item without error; an entry not flagged as unknown stream reports none.
    HModuleSaveAutoMultiRes vSave = (HModuleSaveAutoMultiRes) vWsp.findNodeByUri("/m/doc.mxml").getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE).getModuleSave();
    assertFalse(vSave.isUnknownStream(vItem, "/meta.xml"));
    // Adds two generated entries; n.xml is then written empty and x.xml never written.
    vSave.xAddModuleGenItem("gen", "/n\\.xml", null, "Empty n.", null, null, false);
    vSave.xAddModuleGenItem("gen", "/x\\.xml", null, null, null, "No x.", false);
    write(vWsp.findNodeByUri("/m/doc.mxml"), "<doc/>");
    write(vWsp.findNodeByUri("/m/doc.mxml/n.xml"), "");
    vItem = item(vWsp, "/m/doc.mxml");
    assertNotNull(vItem.getContentProblemByCode("system.emptyfile"));
    assertNotNull(vItem.getContentProblemByCode("system.missingfile"));
    // Both problems are reported, yet the item status stays 0.
    assertEquals(0, vItem.getStatus());
  }

  /** select: startOffset rows skipped and at most max rows, in the order of the result; a count is one row holding the number of rows. */
  @Test
  public void searchSelect() throws Exception {
    IHWorkspace vWsp = wsp();
    // Writes twelve items, i10 to i21.
    for (int i = 10; i < 22; i++) write(vWsp.findNodeByUri("/s/i" + i + ".xml"), "<doc/>");
    ISrcNode vRoot = open(null).getWsp("w", true).findNodeByUri("");
    String vWhere = "<where><com.velvevo.wsp.src.search.exp.ItemSrcType srcTypes='8'/></where></request>";
    // startOffset 1 and max 1 return only the second row, i11.
    assertEquals(List.of("/s/i11.xml"), SearchExecutorWspTest.run("<request><select max='1' startOffset='1'/>" + vWhere, vRoot));
    // The count row holds 12 with a leading space.
    assertEquals(List.of(" 12"), SearchExecutorWspTest.run("<request><select resultType='count'><column dataKey='count'/></select>" + vWhere, vRoot));
  }

  /** No type fits *.txt: neither its content nor a folder is saved. */
  @Test
  public void unknownItemType() throws Exception {
    RepositoryOdb vRepos = open(null);
    vRepos.createWsp("w", "W", null, null);
    try {
      write(vRepos.getWsp("w", true).findNodeByUri("/a.txt"), "x");
      fail();
    } catch (Exception e) {
      // A write wraps NoItemTypeFoundException as its cause.
      assertTrue(e.getCause() instanceof NoItemTypeFoundException);
    }
    try {
      // createAsFolder throws NoItemTypeFoundException itself.
      vRepos.getWsp("w", true).findNodeByUri("/b.txt").createAsFolder();
      fail();
    } catch (NoItemTypeFoundException e) {
      // Status -1 shows that nothing was saved at the uri.
      assertEquals(-1, vRepos.getWsp("w", true).findNodeByUri("/b.txt").getContentStatus());
    }
  }
}
