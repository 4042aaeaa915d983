package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;

import java.util.Iterator;

/**
 * Base of the executable expressions: keeps the executor and the compile mode; neither searchable nor
 * complementary searchable by default.
 */
public abstract class ExecutableExpBase implements ISearchExecutableExp {

  protected ISearchExecutor fExecutor;

  protected ISearchExecutableExp.ExecMode fMode;

  public ExecutableExpBase(ISearchExecutor pExecutor) {
    fExecutor = pExecutor;
  }

  public ISearchExecutor getExecutor() {
    return fExecutor;
  }

  /** Result a predicate gives on a hit: false when compiled in matchFalse. */
  public boolean matchValue() {
    return fMode != ISearchExecutableExp.ExecMode.matchFalse;
  }

  @Override
  public void compile(ISearchExecutableExp.ExecMode pMode) throws Exception {
    fMode = pMode;
  }

  @Override
  public boolean isSearchable() throws Exception {
    return false;
  }

  @Override
  public boolean isComplementarySearchable() throws Exception {
    return false;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    throw new Exception("Not searchable: " + getClass().getName());
  }

  @Override
  public boolean provideData(String pKey) {
    return false;
  }
}
