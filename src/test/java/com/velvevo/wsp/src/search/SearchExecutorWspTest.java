/*
 * Builds, before each test, a file-system workspace over a temporary folder whose xml items are
 * generated, saved and full-text indexed, under a root that gives the uris in fMeta a last user
 * and a life cycle state. Each test passes an XML request to run, which parses it, executes it
 * from the workspace root by default and flattens each result row into its uri followed by its
 * column values. The assertions compare these lists in order, so they also pin down the order in
 * which the search yields rows.
 */
package com.velvevo.wsp.src.search;

import static org.junit.Assert.assertEquals;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.module.fulltext.HModuleFullText;
import com.velvevo.m.bdp.module.genitem.HModuleGenItemXml;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.SrcTests;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.base.SrcNodeWrapper;
import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.impl.RequestEditable;
import com.velvevo.src.search.impl.SearchTest;

import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.impl.ItemType;
import eu.velvevo.wsp.provider.IWspDefinition;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Requests parsed from XML run over a workspace on a folder: a.xml -> b.xml -> (c.xml, d.xml, h.xml), c.xml -> an
 * external item, t/g.xml -> b.xml; d.xml is not well-formed and r.xml is a folder item
 * without content (both status 1).
 */
public class SearchExecutorWspTest {
  /**
   * W is the package prefix that e() and the tests put before each workspace expression element
   * name; the other constants are uris of items written in setUp.
   */
  static final String W = "com.velvevo.wsp.src.search.exp.", B = "/s/b.xml", C = "/s/c.xml", D = "/s/d.xml", H = "/s/h.xml", G = "/t/g.xml";

  /**
   * The rule makes a new folder before setUp runs, so no test sees files left by another.
   */
  @Rule
  public TemporaryFolder fTmp = new TemporaryFolder();
  HWorkspaceFs fWsp;
  /** uri -> {last user, life cycle state} given by the root. */
  Map<String, String[]> fMeta = new HashMap<>();

  /** Root over the folder that gives some nodes a last user and a life cycle state (dated 1000). */
  class MetaNode extends SrcNodeWrapper implements IFieldsProviderAspect, ILifeCycleAspect {
    MetaNode(ISrcNode pSub) {
      super(pSub);
    }

    protected ISrcNode xCreateSrcNode(ISrcNode pSub) {
      return new MetaNode(pSub);
    }

    protected Object getAspectForThis(ISrcAspectDef pDef) throws Exception {
      // Only uris with an entry in fMeta answer these two aspects; for any other node, such as
      // /s/c.xml, the request goes to the wrapped node, which is why such nodes have no last user
      // in testLastUserAndLifeCycle.
      return (pDef == IFieldsProviderAspect.TYPE || pDef == ILifeCycleAspect.TYPE) && fMeta.containsKey(getSrcUri()) ? this : super.getAspectForThis(pDef);
    }

    public void fillFields(IFieldsCollector pCollector) {
      // Index 0 is the last user, e.g. "bob" for /s/a.xml.
      pCollector.setData(SrcFeatureFields.DATAKEY_MODIFICATIONUSER, fMeta.get(getSrcUri())[0]);
    }

    public String getLcState() {
      // Index 1 is the state; for /s/b.xml it is "", which the tests count as the default state.
      return fMeta.get(getSrcUri())[1];
    }

    public long getLcDate() {
      // The same date for every node in fMeta, so the lcDate filter of 500 with '>' keeps both
      // /s/a.xml and /s/b.xml.
      return 1000;
    }

    public String getLcBy() {
      return null;
    }

    public void updateLc(String pState, long pDate, String pBy, Object... pOptions) {
    }
  }

  void write(String pPath, String pContent) throws Exception {
    File vFile = new File(fTmp.getRoot(), pPath);
    // Parent folders are made first so that paths such as "r.xml/x.txt" can be written.
    vFile.getParentFile().mkdirs();
    Files.write(vFile.toPath(), pContent.getBytes("UTF-8"));
  }

  @Before
  public void setUp() throws Exception {
    write("s/a.xml", "<doc><title>Alpha</title><x ref='/s/b.xml'/></doc>");
    // The links to c and d are named y and the one to h is named z, which the linkName filter in
    // testLinkWalks relies on.
    write(B, "<note><title>Beta</title><y ref='/s/c.xml'/><y ref='/s/d.xml'/><z ref='/s/h.xml'/></note>");
    write(C, "<doc><title>Gamma</title><x ref='/~ext/42/e.xml'/></doc>");
    // The closing tag is left out so the item is not well-formed; testFullText still expects its
    // words to be found.
    write(D, "<doc><title>Delta Theta</title>");
    write(H, "<memo><title>Eta</title></memo>");
    write(G, "<doc><title>G</title><w ref='/s/b.xml'/></doc>");
    // Writing a file inside r.xml makes r.xml a folder whose name still matches the xml item
    // pattern.
    write("r.xml/x.txt", "x");
    fMeta.put("/s/a.xml", new String[] {"bob", "pub"});
    fMeta.put(B, new String[] {"ann", ""});
    File vDir = fTmp.getRoot().getCanonicalFile();
    // The pattern also matches the folder r.xml, which is what makes it a folder item.
    ItemType vXml = new ItemType("xml", ".*\\.xml");
    vXml.putModule(new HModuleGenItemXml(vXml, "gen"));
    HModuleSave vSave = new HModuleSave(vXml, "save");
    // The save module names the generator by its code "gen", the one given to it just above.
    vSave.xAddModuleGenItem("gen", false);
    vXml.putModule(vSave);
    vXml.putModule(new HModuleFullText(vXml, "fullText"));
    vXml.wLinkModules();
    // Wrapping the file-system root is what gives the workspace the fields and life cycle of
    // fMeta.
    ISrcNode vRoot = new MetaNode(FsMiniFactory.newNodeFromCanonicalFile(vDir, true));
    fWsp = new HWorkspaceFs(new IWspDefinition() {
      public String getWspCode() {
        return "w";
      }

      public ISrcNode getSrcRootGen() {
        return vRoot;
      }

      public boolean isIdAware() {
        return false;
      }
    }, List.<IItemType>of(vXml));
  }

  /** Rows of the request searched from pFrom: the uri, then the value of each column. */
  public static List<String> run(String pRequest, ISrcNode pFrom) throws Exception {
    // Columns are evaluated on each row by casting it to ISearchContextInternal and appended with
    // a space, e.g. "/s/b.xml 1.0 v" for a score column followed by a constant column.
    RequestEditable vRequest = SearchTest.parse(pRequest);
    List<String> vRows = new ArrayList<>();
    for (Iterator<ISearchResultRow> vIt = SrcFeatureSearch.execute(vRequest, pFrom); vIt.hasNext();) {
      ISearchResultRow vRow = vIt.next();
      String vLine = vRow.getRowUri();
      for (ISearchFunction vColumn : vRequest.getColumns().values())
        vLine += " " + vColumn.evaluate((ISearchContextInternal) vRow);
      vRows.add(vLine);
    }
    return vRows;
  }

  List<String> run(String pRequest) throws Exception {
    // The uri "" is the workspace root, so the search covers every node.
    return run(pRequest, fWsp.findNodeByUri(""));
  }

  List<String> where(String pWhere) throws Exception {
    return run("<request><where>" + pWhere + "</where></request>");
  }

  /** Element of a workspace expression, e.g. e("ItemOrphan"). */
  static String e(String pExp) {
    // The argument may carry attributes: e("ItemSrcType srcTypes='8'") gives the element with
    // srcTypes set.
    return "<" + W + pExp + "/>";
  }

  @Test
  public void testSearchRequest() throws Exception {
    // LinkDesc from a.xml yields a, b, c, d, h and the external item; in the Or, b passes by its
    // signature note and d by its status 1, while h matches neither branch.
    assertEquals(List.of(B + " 1.0 v", D + " 2.0 v"), run("<request><select><column name='score' dataKey='fullTextScore'/><column name='k' value='v'/>"
        + "</select><where><LinkDesc path='/s/a.xml'/><Not>" + e("ItemOrphan") + "</Not><FullText rawTextSearch='ta'/><Or>"
        + e("ItemSgnRegexp regexpSgn='no.*'") + "<Not>" + e("ItemStatus itemStatusMax='0'") + "</Not></Or>" + e("ItemSrcType srcTypes='8'")
        + "</where></request>"));
  }

  @Test
  public void testFullText() throws Exception {
    // Every word of the text must be found, case ignored; the markup is not text.
    String vFiles = e("ItemSrcType srcTypes='8'");
    // The two words match in reverse order, in another case and with a double space between them.
    assertEquals(List.of(D), where(vFiles + "<FullText rawTextSearch='theta  DELTA'/>"));
    // "title" appears only as a tag name, so nothing matches.
    assertEquals(List.of(), where(vFiles + "<FullText rawTextSearch='title'/>"));
  }

  @Test
  public void testLinkWalks() throws Exception {
    // The start item is included, and the walk goes on through c to the external item.
    assertEquals(List.of("/s/a.xml", B, C, D, H, "/~ext/42/e.xml"), where("<LinkDesc path='/s/a.xml'/>"));
    // linkName keeps the y links and drops h, which b links through z.
    assertEquals(List.of(C, D), where("<LinkChildren path='/s/b.xml' linkName='y'/>"));
    // The ancestors of c reach g as well, through its link to b.
    assertEquals(List.of("/s/a.xml", B, C, G), where("<LinkAsc path='/s/c.xml'/>"));
    assertEquals(List.of("/s/a.xml", G), where("<LinkParents path='/s/b.xml'/>"));
    // Only g, under /t, links into /s from outside it.
    assertEquals(List.of(G), where("<LinkParentsOutOfFolder path='/s'/>"));
    // A walk that filters the rows of another criterion.
    assertEquals(List.of(C), where(e("ItemSgnRegexp regexpSgn='doc'") + "<LinkChildren path='/s/b.xml'/>"));
  }

  @Test
  public void testNodeCriteria() throws Exception {
    assertEquals(List.of("", "/s", "/t"), where(e("ItemSrcType srcTypes='3'")));
    // The criterion is given as a child element with a value attribute instead of an attribute.
    assertEquals(List.of("/r.xml", "/r.xml/x.txt"), where("<" + W + "ItemSrcType><srcTypes value='36'/></" + W + "ItemSrcType>"));
    assertEquals(List.of(B, H), where("<" + W + "ItemSgnRegexp><regexpSgn value='memo|n.*'/></" + W + "ItemSgnRegexp>"));
    // Nothing links to these three nodes.
    assertEquals(List.of("/r.xml", "/s/a.xml", G), where(e("ItemOrphan")));
    // Not alone is searched as the complement of its criterion.
    assertEquals(List.of(B, C, D, H), where("<Not>" + e("ItemOrphan") + "</Not>" + e("ItemSrcType srcTypes='8'")));
    // Or gives the union: h through its signature memo, r.xml and d through status 1.
    assertEquals(List.of("/r.xml", D, H), where("<Or>" + e("ItemSgnRegexp regexpSgn='memo'") + e("ItemStatus itemStatusMin='1' itemStatusMax='1'") + "</Or>"));
  }

  @Test
  public void testExternals() throws Exception {
    assertEquals(List.of("/~ext/42/e.xml"), where(e("ItemExternals")));
    assertEquals(List.of(C), where("<LinkDesc path='/s/c.xml'/><Not>" + e("ItemExternals") + "</Not>"));
    // Once c no longer links to it, the external item is gone from the search.
    SrcTests.write(fWsp.findNodeByUri(C), "<doc><title>Gamma</title></doc>");
    assertEquals(List.of(), where(e("ItemExternals")));
  }

  @Test
  public void testLastUserAndLifeCycle() throws Exception {
    String vFiles = e("ItemSrcType srcTypes='8'");
    assertEquals(List.of("/s/a.xml"), where(vFiles + "<LastUser users='bob carl'/>"));
    // A node without a last user passes only the negation.
    assertEquals(List.of(B, C, D, H, G), where(vFiles + "<Not><LastUser users='bob'/></Not>"));
    assertEquals(List.of("/s/a.xml"), where(vFiles + "<LifeCycleStates lcStates='pub'/>"));
    // An empty state, or no life cycle, is the default state; a date needs a life cycle.
    assertEquals(List.of(B, C, D, H, G), where(vFiles + "<LifeCycleStates lcStates='default'/>"));
    // Nodes outside fMeta have no life cycle, so no date, and fail the date test.
    assertEquals(List.of("/s/a.xml", B), where(vFiles + "<LifeCycleStates lcDate='500' lcDateOp='>'/>"));
  }
}
