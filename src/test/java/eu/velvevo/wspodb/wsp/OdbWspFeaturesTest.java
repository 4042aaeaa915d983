/*
 * Tests history, fields, item links, external items, derived nodes, roles and life cycle on the
 * database repository, through the helpers of RepositoryOdbTestBase. Tests write through the
 * workspace view and inspect stored state through the definition's generator root. Three local
 * helpers turn a node into the contents of its history, into its stateless aspect, or into one
 * field value. Several tests call open again on the same data to check what a later repository
 * still sees, as the history kept across opens shows.
 */
package eu.velvevo.wspodb.wsp;

import static com.velvevo.src.SrcTests.*;
import static org.junit.Assert.*;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drv.SrcFeatureDrv.DrvState;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.history.IRestoreNodeAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.user.IRolesSpecifier;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.repos.RepositoryOdb;
import eu.velvevo.wsp.repos.RepositoryOdbTestBase;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeDrv;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.wsp.src.OdbPrivateFolderSrcNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * History, fields, item links, external items, derived nodes, roles and life cycle of the items of a workspace.
 */
public class OdbWspFeaturesTest extends RepositoryOdbTestBase {

  /**
   * Contents in the order getHistoryNodes gives them, oldest first as the traces show.
   */
  static List<String> history(ISrcNode pNode) throws Exception {
    List<String> vContents = new ArrayList<>();
    for (ISrcNode vNode : SrcFeatureHistory.getHistoryNodes(pNode)) vContents.add(read(vNode));
    return vContents;
  }

  /**
   * The stored view used below for links, master values and derived nodes.
   */
  static StatelessSrcNode stateless(ISrcNode pNode) throws Exception {
    return pNode.getAspect(StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE);
  }

  /**
   * Asks a collector for pKey only, lets the node fill it, and returns that value.
   */
  static Object field(ISrcNode pNode, String pKey) throws Exception {
    IFieldsCollector vFields = FieldsCollectorBuilder.newFieldsCollector(pKey);
    SrcFeatureFields.fillFields(pNode, vFields);
    return vFields.getData(pKey);
  }

  @Test
  public void historyRestore() throws Exception {
    IHWorkspace vWsp = wsp();
    write(vWsp.findNodeByUri("/f.xml"), "<v1/>");
    user("alice");
    // The change of user turns "<v1/>" into a history entry.
    write(vWsp.findNodeByUri("/f.xml"), "<v2/>");
    ISrcNode vItem = vWsp.findNodeByUri("/f.xml");
    // The current content "<v2/>" is not part of the history.
    assertEquals(List.of("<v1/>"), history(vItem));
    ISrcNode vOld = SrcFeatureHistory.getHistoryNodes(vItem).get(0);
    assertEquals("/f.xml", field(vOld, SrcFeatureHistory.DATAKEY_LIVEURI));
    // Restoring the old node makes "<v1/>" the live content again.
    vOld.getAspect(IRestoreNodeAspect.TYPE).restoreNode(null);
    assertEquals("<v1/>", read(vWsp.findNodeByUri("/f.xml")));
  }

  /** onUserChange, minEllapseTime, maxEntries and minEntries. */
  @Test
  public void historyRules() throws Exception {
    // Entries at least 60000 ms apart, at most 3, cut back to at least 2.
    RepositoryOdb vRepos = open("<histoController minEllapseTime=\"60000\" maxEntries=\"3\" minEntries=\"2\"/>");
    ISrcNode vRoot = vRepos.createWsp("w", "W", null, null).getSrcRootGen();
    write(vRoot.findNodeByUri("/f"), "0");
    write(vRoot.findNodeByUri("/f"), "1");
    // Two quick writes by the same user make no entry.
    assertEquals(List.of(), history(vRoot.findNodeByUri("/f")));
    // a change of user makes an entry; past 3 entries the chain is cut back to 2
    List<List<String>> vSteps = new ArrayList<>();
    // Writes 2 to 6 alternate alice and bob, so each write records the previous content.
    for (int i = 2; i < 7; i++) {
      user(i % 2 == 0 ? "alice" : "bob");
      write(vRoot.findNodeByUri("/f"), "" + i);
      vSteps.add(history(vRoot.findNodeByUri("/f")));
    }
    // The history grows to four entries, then the write of 6 leaves only [3, 4, 5].
    assertEquals("[[1], [1, 2], [1, 2, 3], [1, 2, 3, 4], [3, 4, 5]]", vSteps.toString());
    // With user changes not counted and under 60000 ms since the last write, writing 7 adds
    // nothing.
    vRoot = open("<histoController onUserChange=\"false\" minEllapseTime=\"60000\"/>").getWspDefinition("w").getSrcRootGen();
    write(vRoot.findNodeByUri("/f"), "7");
    assertEquals(List.of("3", "4", "5"), history(vRoot.findNodeByUri("/f")));
    // With maxEntries 0, the next write leaves no history.
    vRoot = open("<histoController maxEntries=\"0\"/>").getWspDefinition("w").getSrcRootGen();
    write(vRoot.findNodeByUri("/f"), "8");
    assertEquals(List.of(), history(vRoot.findNodeByUri("/f")));
  }

  /** A private folder is a tree of its own, without ids, with the history rules of histoControllerPrivateFolder. */
  @Test
  public void privateFolder() throws Exception {
    // The workspace keeps no history, so the entry seen below in the private folder follows the
    // private folder's own rules.
    OdbWspDefinition vDef = open("<histoController maxEntries=\"0\"/>").createWsp("w", "W", null, null);
    IDatabase vDb = fDriver.getThreadLocalDatabase();
    // Builds by hand a roots record holding a content value for "bob" with status 2, saved so its
    // rid can anchor the private folder.
    IRecordStruct<IValue<?>> vRec = vDb.newRecord("roots");
    IValueSrcContent<?> vRoot = (IValueSrcContent<?>) WspOdbTypes.SRC_CONTENT_ID.toValue("bob", vRec);
    vRec.setValue(vRoot);
    vRoot.setContentStatus(2);
    vDb.save(vRec);
    ORID vRid = vRec.getIdentity().copy();
    // A new node is made for each write and for the reads, so each step reads what was stored.
    write(new OdbPrivateFolderSrcNode(vDef, "/n.txt", vRid), "1");
    user("alice");
    write(new OdbPrivateFolderSrcNode(vDef, "/n.txt", vRid), "2");
    ISrcNode vNode = new OdbPrivateFolderSrcNode(vDef, "/n.txt", vRid);
    assertEquals("2", read(vNode));
    assertEquals(List.of("1"), history(vNode));
    // Nodes of a private folder get no src id.
    assertNull(SrcFeatureIds.getSrcId(vNode));
    // The workspace's own tree does not hold the private file; its node for the same uri reports
    // -1.
    assertEquals(-1, vDef.getSrcRootGen().findNodeByUri("/n.txt").getContentStatus());
  }

  @Test
  public void fieldsLinksExternalDrv() throws Exception {
    RepositoryOdb vRepos = open(null);
    OdbWspDefinition vDef = vRepos.createWsp("w", "W", null, null);
    vRepos.createWsp("w2", "W2", null, null);
    IHWorkspace vWsp = vRepos.getWsp("w", true);
    write(vWsp.findNodeByUri("/b.xml"), "<doc/>");
    // The id of b.xml is what a.xml refers to below.
    String vIdB = SrcFeatureIds.getOrCreateSrcId(vWsp.findNodeByUri("/b.xml"));
    user("alice");
    // One ref has a target and one, id:none, has none.
    write(vWsp.findNodeByUri("/a.xml"), "<doc><x ref=\"" + vIdB + "\"/><y ref=\"id:none\"/></doc>");
    assertEquals("alice", field(vWsp.findNodeByUri("/a.xml"), SrcFeatureFields.DATAKEY_MODIFICATIONUSER));
    ValueItemLinks vLinks = stateless(vDef.getSrcRootGen().findNodeByUri("/a.xml")).getWritableValue(true).getExtension(WspOdbTypes.ITEM_LINKS);
    assertEquals(1, vLinks.size());
    // Only the ref with a target is stored, carrying b's id.
    assertEquals(vIdB, vLinks.get(0).getLinkProperties().getPojo());
    write(vWsp.findNodeByUri("/a.xml"), "<doc/>");
    // Without refs the links extension is gone, not empty.
    assertNull(stateless(vDef.getSrcRootGen().findNodeByUri("/a.xml")).getWritableValue(true).getExtension(WspOdbTypes.ITEM_LINKS));
    // item of another workspace
    IHWorkspace vWsp2 = vRepos.getWsp("w2", true);
    write(vWsp2.findNodeByUri("/x.xml"), "<ext/>");
    // An id from workspace w2 resolves in w to a uri under /~ext/.
    String vExtUri = vWsp.findNodeByUri("").getAspect(IFindUriByIdAspect.TYPE).findUriById(SrcFeatureIds.getOrCreateSrcId(vWsp2.findNodeByUri("/x.xml")));
    assertTrue(vExtUri.startsWith("/~ext/"));
    assertEquals("<ext/>", read(vWsp.findNodeByUri(vExtUri)));
    assertEquals("/w2/x.xml", field(vDef.getSrcRootGen().findNodeByUri(vExtUri), IItemDataKeys.DATAKEY_ITFULLURIINOWNERWSP));
    vDef.fExternalItemsAllowed = false;
    // When external items are not allowed, the same id resolves to null.
    assertNull(vDef.getSrcRootGen().getAspect(IFindUriByIdAspect.TYPE).findUriById(SrcFeatureIds.getSrcId(vWsp2.findNodeByUri("/x.xml"))));
    // derived node of b.xml
    StatelessSrcNodeDrv vDrv = StatelessSrcNodeDrv.getOrCreateDrv(stateless(vDef.getSrcRootGen().findNodeByUri("/b.xml")).getMasterValue(), "en", null);
    assertEquals(DrvState.notOverriden, vDrv.getDrvState(false));
    assertTrue(vDrv.createAsFile());
    assertEquals(DrvState.overridenNew, vDrv.getDrvState(false));
    assertEquals(DrvState.overridenDone, vDrv.markOverrideDone());
    assertTrue(vDrv.removeSrc());
    assertEquals(DrvState.erased, vDrv.getDrvState(false));
  }

  /** A derived folder made where the default content is erased: marking it done marks its children. */
  @Test
  public void drvFolderWithoutDefault() throws Exception {
    IHWorkspace vWsp = wsp();
    write(vWsp.findNodeByUri("/d/c.xml"), "<doc/>");
    write(vWsp.findNodeByUri("/d/e.xml"), "<doc/>");
    IValueSrcContent<?> vMaster = stateless(fDef.getSrcRootGen().findNodeByUri("/d")).getMasterValue();
    // The fr derivation of /d is erased first, so en below has no default content to start from.
    assertTrue(StatelessSrcNodeDrv.getOrCreateDrv(vMaster, "fr", null).removeSrc());
    StatelessSrcNodeDrv vDrv = StatelessSrcNodeDrv.getOrCreateDrv(vMaster, "en", new String[] {"fr"});
    assertTrue(vDrv.createAsFolder());
    // A folder just made is createdNotComputed.
    assertEquals(DrvState.createdNotComputed, vDrv.getDrvState(0));
    assertEquals(DrvState.overridenDone, vDrv.markOverrideDone());
    // Marking the folder done marks every child notOverridenDone.
    for (ISrcNode vChild : vDrv.listChildrenNodes(null)) assertEquals(DrvState.notOverridenDone, ((StatelessSrcNodeDrv) vChild).getDrvState(true));
  }

  /** A ref without a target that sorts before the stored links is skipped: each link is kept once, seen from both sides. */
  @Test
  public void itemLinksRefWithoutTarget() throws Exception {
    IHWorkspace vWsp = wsp();
    List<String> vIds = new ArrayList<>();
    String vRefs = "";
    // Twelve items t0 to t11, each with an id and a ref to it.
    for (int i = 0; i < 12; i++) {
      write(vWsp.findNodeByUri("/t" + i + ".xml"), "<doc/>");
      vIds.add(SrcFeatureIds.getOrCreateSrcId(vWsp.findNodeByUri("/t" + i + ".xml")));
      vRefs += "<x ref=\"" + vIds.get(i) + "\"/>";
    }
    write(vWsp.findNodeByUri("/a.xml"), "<doc>" + vRefs + "</doc>");
    // The second write, through a reopened repository, adds the ref id:0, which has no target.
    write(open(null).getWsp("w", true).findNodeByUri("/a.xml"), "<doc>" + vRefs + "<w ref=\"id:0\"/></doc>");
    ISrcNode vRoot = open(null).getWspDefinition("w").getSrcRootGen();
    List<Object> vLinks = new ArrayList<>();
    for (IValueLink vLink : (ValueItemLinks) stateless(vRoot.findNodeByUri("/a.xml")).getWritableValue(true).getExtension(WspOdbTypes.ITEM_LINKS))
      vLinks.add(vLink.getLinkProperties().getPojo());
    vIds.sort(null);
    // Stored links are each target id once, sorted, with id:0 left out.
    assertEquals(vIds, vLinks);
    List<ORID> vParents = new ArrayList<>();
    for (ILink vLink : stateless(vRoot.findNodeByUri("/t0.xml")).getMasterValue().getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_ITEMLINK).getPojo())
      vParents.add(vLink.getLinkerId());
    // From t0's side, the only record that links to it is a.xml's.
    assertEquals(List.of(stateless(vRoot.findNodeByUri("/a.xml")).getRid()), vParents);
  }

  @Test
  public void rolesLifeCycle() throws Exception {
    IHWorkspace vWsp = wsp();
    ISrcNode vRoot = fDef.getSrcRootGen();
    write(vWsp.findNodeByUri("/s/a.xml"), "<doc/>");
    write(vWsp.findNodeByUri("/s/b.xml"), "<doc/>");
    IRolesSpecifier vRoles = vRoot.findNodeByUri("/s").getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
    // Roles allowed on folder /s reach its children; b.xml shows both.
    vRoles.setAllowedRoles("bob", List.of("author", "reader"));
    vRoles.saveRolesSpecif();
    vRoles = vRoot.findNodeByUri("/s/a.xml").getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
    vRoles.setDeniedRoles("bob", List.of("author"));
    vRoles.saveRolesSpecif();
    assertEquals("[author, reader]", SrcFeatureRoles.getRoles(vWsp.findNodeByUri("/s/b.xml")).toString());
    // Denying author on a.xml removes it from what the folder allows.
    assertEquals("[reader]", SrcFeatureRoles.getRoles(vWsp.findNodeByUri("/s/a.xml")).toString());
    // the specifier stays usable after a save
    assertEquals("[author]", vRoles.getDeniedRoles("bob").toString());
    vRoles.setDeniedRoles("bob", List.of("reader"));
    vRoles.saveRolesSpecif();
    // The new denied list replaces the old one, so author comes back and reader goes.
    assertEquals("[author]", SrcFeatureRoles.getRoles(vWsp.findNodeByUri("/s/a.xml")).toString());
    List<ISrcNode> vNodes = new ArrayList<>();
    // listChildrenNodes fills the list it is given and returns that same list.
    assertSame(vNodes, vRoot.findNodeByUri("/s").listChildrenNodes(vNodes));
    assertEquals(2, vNodes.size());
    // Sets state, date 1234 and user together.
    vWsp.findNodeByUri("/s/a.xml").getAspect(ILifeCycleAspect.TYPE).updateLc("published", 1234L, "alice");
    vWsp = open(null).getWsp("w", true);
    ILifeCycleAspect vLc = vWsp.findNodeByUri("/s/a.xml").getAspect(ILifeCycleAspect.TYPE);
    assertEquals("published 1234 alice", vLc.getLcState() + " " + vLc.getLcDate() + " " + vLc.getLcBy());
    // After reopening, the state is kept and is also readable as a field.
    assertEquals("published", field(vWsp.findNodeByUri("/s/a.xml"), SrcFeatureLifeCycle.DATAKEY_LCSTATE));
  }
}
