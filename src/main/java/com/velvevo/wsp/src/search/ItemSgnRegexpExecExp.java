/*
 * Matches an item node when the pattern built from the evaluated function matches its signature.
 * The function is kept at init and evaluated again for each node, in the context given to that
 * test.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.wsp.src.search.exp.ItemSgnRegexp;

/**
 * Implantation de {@link ItemSgnRegexp}: items whose whole signature matches the regular expression.
 */
public class ItemSgnRegexpExecExp extends ItemExecExpBase {

  protected ISearchFunction fRegexpSgn;

  public ItemSgnRegexpExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(ItemSgnRegexp pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fRegexpSgn = pExp.getRegexpSgn();
    return this;
  }

  @Override
  protected boolean xMatchNode(ISrcNode pNode, ISearchContext.ISearchContextInternal pContext) throws Exception {
    XItemCache vCache = xGetItemCache(pNode);
    // Non-item nodes, and items without a signature, give null and fail before the function is
    // evaluated.
    String vSgn = vCache != null ? vCache.hGetSignature() : null;
    // matches() needs the whole signature to fit. For example, "a.*" matches "abc" but not "xabc".
    return vSgn != null && ObjectConverter.getPattern(fRegexpSgn.evaluate(pContext)).matcher(vSgn).matches();
  }
}
