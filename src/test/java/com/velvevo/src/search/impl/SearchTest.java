/*
 * Tests search requests parsed from XML, and the execution of And, Or and Not over five rows, /a
 * to /e. parse feeds a request to RequestSaxHandler. run wraps the test EXECUTOR in
 * SearchExecutorGeneric and compiles the expression in one mode. It then collects rows by
 * iterating search for the two search modes, or by testing each row of ALL against the predicate
 * for the two match modes. check runs all four modes and expects the given rows or their
 * complement, so each logical case is checked both ways. The only leaf criterion is UriIn, whose
 * executable UriInExec answers from a fixed uri set.
 */
package com.velvevo.src.search.impl;

import static org.junit.Assert.*;

import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutableExp.ExecMode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchRequest.ResultType;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.LastUser;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.impl.execexp.AndExecExp;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * Search requests read from XML, and the logical expressions run over the rows /a to /e with
 * {@link UriIn} criteria.
 */
public class SearchTest {
  /**
   * Every row a search can return, in this order; both search and match results follow it.
   */
  static final List<String> ALL = List.of("/a", "/b", "/c", "/d", "/e");
  /**
   * One context shared by every run and row in a test.
   */
  protected SearchContext fContext = new SearchContext(null);

  /** Executable UriIn: its search lists the matching rows (or the others) of ALL. */
  static class UriInExec extends ExecutableExpBase {
    /**
     * Parsed criterion: fUris holds its uris, and fMatchOnly forbids searching it.
     */
    UriIn fExp;

    UriInExec(ISearchExecutor pExecutor, UriIn pExp) {
      super(pExecutor);
      fExp = pExp;
    }

    /**
     * A match-only criterion can only filter rows found by another member.
     */
    public boolean isSearchable() {
      return !fExp.fMatchOnly;
    }

    public boolean isComplementarySearchable() {
      return !fExp.fMatchOnly;
    }

    /**
     * fMode from the base class picks the rows: those in fUris for search, the others for
     * complementarySearch. With uris /a /b that gives /a /b, or /c /d /e.
     */
    public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception {
      // Searching a match-only criterion would mean the caller disregarded isSearchable.
      assertFalse(fExp.fMatchOnly);
      List<ISearchResultRowInternal> vRows = new ArrayList<>();
      for (String vUri : ALL)
        if (fExp.fUris.contains(vUri) == (fMode == ExecMode.search))
          vRows.add(new ResultRow(vUri, pContext));
      return vRows.iterator();
    }

    public ISearchPredicate match(ISearchContextInternal pContext) {
      // Fixed when the predicate is made; a row passes when its membership in fUris equals this
      // value.
      boolean vValue = matchValue();
      return new ISearchPredicate() {
        public boolean match(ISearchResultRowInternal pRow) {
          return fExp.fUris.contains(pRow.getRowUri()) == vValue;
        }

        public int getCostHint() {
          // Every predicate reports the same cost, 1.
          return 1;
        }
      };
    }
  }

  /**
   * Makes executables only for UriIn and returns null for every other expression; it never merges
   * with another executor.
   */
  static final ISearchExecutor EXECUTOR = new ISearchExecutor() {
    public boolean isCoalescable(ISearchExecutor pOther, ISearchExp pExp, IMakeExecutableExpContext pContext) {
      return false;
    }

    public boolean isOptimizedForLogicalExp() {
      return false;
    }

    public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pContext) {
      return pExp instanceof UriIn ? new UriInExec(this, (UriIn) pExp) : null;
    }
  };

  public static RequestEditable parse(String pXml) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    RequestSaxHandler vHandler = new RequestSaxHandler();
    // The XML text is encoded to UTF-8 bytes for the parser.
    vFactory.newSAXParser().parse(new ByteArrayInputStream(pXml.getBytes("UTF-8")), vHandler);
    return vHandler.getRequest();
  }

  static String in(String pUris) {
    // UriIn is named by its full class name; uris is a space-separated list, so /a /b gives two
    // uris.
    return "<com.velvevo.src.search.impl.UriIn uris='" + pUris + "'/>";
  }

  /** Rows of the expression in pMode: searched, or ALL filtered by the predicate. */
  List<String> run(String pWhere, ExecMode pMode) throws Exception {
    ISearchExp vExp = parse("<request><where>" + pWhere + "</where></request>").getMainExpression();
    ISearchExecutableExp vExec = new SearchExecutorGeneric(EXECUTOR).makeExecutableExp(vExp, new SearchExecutorGeneric.MakeContext());
    // compile must come before search or match; the mode fixes what they return.
    vExec.compile(pMode);
    List<String> vUris = new ArrayList<>();
    if (pMode == ExecMode.search || pMode == ExecMode.complementarySearch) {
      for (Iterator<ISearchResultRowInternal> vIt = vExec.search(fContext); vIt.hasNext();)
        vUris.add(vIt.next().getRowUri());
    } else {
      ISearchPredicate vPredicate = vExec.match(fContext);
      for (String vUri : ALL)
        if (vPredicate.match(new ResultRow(vUri, fContext)))
          vUris.add(vUri);
    }
    return vUris;
  }

  /** The expression gives pExpected in search and match, the other rows in complementarySearch and matchFalse. */
  void check(String pWhere, String pExpected) throws Exception {
    // vOut is ALL without the expected rows, in ALL's order: for /b /c it is /a /d /e.
    List<String> vIn = List.of(pExpected.split(" ")), vOut = new ArrayList<>(ALL);
    vOut.removeAll(vIn);
    assertEquals(pWhere, vIn, run(pWhere, ExecMode.search));
    assertEquals(pWhere, vOut, run(pWhere, ExecMode.complementarySearch));
    assertEquals(pWhere, vIn, run(pWhere, ExecMode.match));
    assertEquals(pWhere, vOut, run(pWhere, ExecMode.matchFalse));
  }

  @Test
  public void testParseRequest() throws Exception {
    // Request with result type count, paging, three columns, an other block, and a where with
    // three members.
    RequestEditable vReq = parse("<request><select resultType='count' max='10' startOffset='2'>"
        + "<column name='score' dataKey='k1'/><column dataKey='k2'/><column name='c' value='v'/></select>"
        + "<other><UriIn uris='/z'/></other><where>" + in("/a") + "<Or>" + in("/b") + "<Not>" + in("/c")
        + "</Not></Or><LastUser users='bob'/></where></request>");
    assertEquals(ResultType.count, vReq.getResultType());
    assertEquals(List.of(10, 2), List.of(vReq.getMaxResults(), vReq.getStartOffset()));
    // Columns keep document order and are keyed by name, or by dataKey when the name is missing,
    // as with k2.
    assertEquals(List.of("score", "k2", "c"), new ArrayList<>(vReq.getColumns().keySet()));
    ResultRow vRow = new ResultRow("/a", fContext);
    vRow.setData("k1", 0.5f);
    // score reads the row data under k1; c gives its fixed value v.
    assertEquals(List.of(0.5f, "v"), List.of(vReq.getColumns().get("score").evaluate(vRow), vReq.getColumns().get("c").evaluate(vRow)));
    List<ISearchExp> vMembers = ((And) vReq.getMainExpression()).getMembers();
    // The several children of where are gathered into one And.
    assertEquals(List.of(UriIn.class, Or.class, LastUser.class), vMembers.stream().map(Object::getClass).toList());
    assertEquals("bob", ((LastUser) vMembers.get(2)).getUsers().evaluate(fContext));
    List<ISearchExp> vOr = ((Or) vMembers.get(1)).getMembers();
    // The uri set /c shows that Not keeps its UriIn as its sub-expression.
    assertEquals(Set.of("/c"), ((UriIn) ((Not) vOr.get(1)).getSubExp()).fUris);
  }

  @Test
  public void testLogicalExpressions() throws Exception {
    // And keeps rows in both sets, /b /c; the complement is /a /d /e.
    check("<And>" + in("/a /b /c") + in("/b /c /d") + "</And>", "/b /c");
    check("<Or>" + in("/a /b") + in("/b /d") + "</Or>", "/a /b /d");
    check("<Not>" + in("/a /b") + "</Not>", "/c /d /e");
    // The Or gives /a /b /c, the And with Not /c leaves /a /b, and the outer Not gives /c /d /e.
    check("<Not><And><Or>" + in("/a") + in("/b /c") + "</Or><Not>" + in("/c") + "</Not></And></Not>", "/c /d /e");
  }

  /** An And set up already compiled: the rows of its searched member that its matched member keeps. */
  @Test
  public void testSearchCompiledAnd() throws Exception {
    // Built directly, without parsing, and each compiled by hand in its role.
    UriIn vSearched = new UriIn(), vMatched = new UriIn();
    vSearched.fUris = Set.of("/a", "/b", "/c");
    vMatched.fUris = Set.of("/b", "/c", "/d");
    UriInExec vSearch = new UriInExec(EXECUTOR, vSearched), vMatch = new UriInExec(EXECUTOR, vMatched);
    vSearch.compile(ExecMode.search);
    vMatch.compile(ExecMode.match);
    AndExecExp vAnd = new AndExecExp(EXECUTOR);
    // The And searches vSearch and filters with vMatch: /a /b /c filtered to those in /b /c /d.
    vAnd.initSearchCompiled(vSearch, vMatch);
    List<String> vUris = new ArrayList<>();
    for (Iterator<ISearchResultRowInternal> vIt = vAnd.search(fContext); vIt.hasNext();)
      vUris.add(vIt.next().getRowUri());
    assertEquals(List.of("/b", "/c"), vUris);
  }

  /** Members that only match filter the rows the others search; a wrong result type is refused. */
  @Test
  public void testMatchOnlyMembers() throws Exception {
    String vMatchOnly = "<com.velvevo.src.search.impl.UriIn matchOnly='' uris='/b /c'/>";
    // The match-only /b /c filters the searched /a /b down to /b.
    assertEquals(List.of("/b"), run("<And>" + vMatchOnly + in("/a /b") + "</And>", ExecMode.search));
    // Negated, it keeps /a, the searched row outside /b /c.
    assertEquals(List.of("/a"), run("<And><Not>" + vMatchOnly + "</Not>" + in("/a /b") + "</And>", ExecMode.search));
    // In the complement of the Or, the rows in neither /b /c nor /a: /d and /e.
    assertEquals(List.of("/d", "/e"), run("<Or>" + vMatchOnly + in("/a") + "</Or>", ExecMode.complementarySearch));
    try {
      // The handler throws SAXException for resultType all.
      parse("<request><select resultType='all'/></request>");
      fail();
    } catch (SAXException e) {
    }
  }
}
