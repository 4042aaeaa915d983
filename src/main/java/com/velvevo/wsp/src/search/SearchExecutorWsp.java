/*
 * Turns parsed search expressions into workspace-specific executable expressions.
 * `makeExecutableExp` dispatches on the exact runtime class of the expression. For a known class
 * it builds the matching executable expression with this executor and calls its `init` with the
 * expression and the make context. This executor reports that it never coalesces with another
 * executor and is not optimized for logical expressions. The workspace given at construction is
 * kept in `fWsp`.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.FullText;
import com.velvevo.src.search.exp.LinkAsc;
import com.velvevo.src.search.exp.LinkChildren;
import com.velvevo.src.search.exp.LinkDesc;
import com.velvevo.src.search.exp.LinkParents;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.wsp.src.search.exp.ItemExternals;
import com.velvevo.wsp.src.search.exp.ItemOrphan;
import com.velvevo.wsp.src.search.exp.ItemSgnRegexp;
import com.velvevo.wsp.src.search.exp.ItemSrcType;
import com.velvevo.wsp.src.search.exp.ItemStatus;

public class SearchExecutorWsp implements ISearchExecutor {

  protected HWorkspaceFs fWsp = null;
  
  public SearchExecutorWsp(HWorkspaceFs pWsp) {
    super();
    fWsp = pWsp;
  }

  /**
   * {@inheritDoc}
   * @see com.velvevo.src.search.ISearchExecutor#isCoalescable(com.velvevo.src.search.ISearchExecutor, com.velvevo.src.search.ISearchExp, com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext)
   */
  public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    // Returns false whatever the other executor or expression, so expressions handled here are not
    // merged with another executor's.
    return false;
  }

  /**
   * {@inheritDoc}
   * @see com.velvevo.src.search.ISearchExecutor#isOptimizedForLogicalExp()
   */
  public boolean isOptimizedForLogicalExp() {
    return false;
  }

  /**
   * {@inheritDoc}
   * @throws Exception
   * @see com.velvevo.src.search.ISearchExecutor#makeExecutableExp(com.velvevo.src.search.ISearchExp, com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext)
   */
  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    // Comparison uses `==` on classes, so a subclass of any listed expression type matches no
    // branch and falls through to null.
    Class<? extends ISearchExp> vClass = pExp.getClass();
    // WSP
    if (vClass == ItemSrcType.class) {
      // Each branch builds a fresh executable with this executor as owner and returns whatever its
      // `init` returns.
      return new ItemSrcTypeExecExp(this).init((ItemSrcType) pExp, pMakeContext);
    } else if (vClass == ItemSgnRegexp.class) {
      return new ItemSgnRegexpExecExp(this).init((ItemSgnRegexp) pExp, pMakeContext);
    } else if (vClass == ItemStatus.class) {
      return new ItemStatusExecExp(this).init((ItemStatus) pExp, pMakeContext);
    } else if (vClass == ItemOrphan.class) {
      return new ItemOrphanExecExp(this).init((ItemOrphan) pExp, pMakeContext);
    } else if (vClass == ItemExternals.class) {
      return new ItemExternalsExecExp(this).init((ItemExternals) pExp, pMakeContext);
    } else if (vClass == FullText.class) {
      return new FullTextExecExp(this).init((FullText) pExp, pMakeContext);
    } else if (vClass == LinkDesc.class) {
      return new LinkDescExecExp(this).init((LinkDesc) pExp, pMakeContext);
    } else if (vClass == LinkChildren.class) {
      return new LinkChildrenExecExp(this).init((LinkChildren) pExp, pMakeContext);
    } else if (vClass == LinkAsc.class) {
      return new LinkAscExecExp(this).init((LinkAsc) pExp, pMakeContext);
    } else if(pExp.getClass() == LinkParents.class){
      return new LinkParentsExecExp(this).init((LinkParents) pExp, pMakeContext);
    } else if(pExp.getClass() == LinkParentsOutOfFolder.class){
      return new LinkParentsOutOfFolderExecExp(this).init((LinkParentsOutOfFolder) pExp, pMakeContext);
    }
    // Reached for every expression class not listed above; callers receive null instead of an
    // exception.
    return null;
  }
  
}
