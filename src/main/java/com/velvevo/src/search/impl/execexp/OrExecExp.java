package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.exp.Or;

/**
 * Executable form of an Or, run as not(not a and not b): its members are wrapped in a {@link NotExecExp} and the
 * And runs in the dual mode (search and complementarySearch, match and matchFalse swapped), which fMode holds.
 */
public class OrExecExp extends AndExecExp {

  public OrExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public OrExecExp init(Or pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    super.init(pExp, pMakeContext);
    for (int i = 0; i < fMembers.length; i++) {
      NotExecExp vNot = new NotExecExp(fExecutor);
      vNot.init(fMembers[i]);
      fMembers[i] = vNot;
    }
    return this;
  }

  @Override
  public boolean isSearchable() throws Exception {
    return super.isComplementarySearchable();
  }

  @Override
  public boolean isComplementarySearchable() throws Exception {
    return super.isSearchable();
  }

  @Override
  public void compile(ISearchExecutableExp.ExecMode pMode) throws Exception {
    // ExecMode lists each mode next to its dual.
    super.compile(ISearchExecutableExp.ExecMode.values()[pMode.ordinal() ^ 1]);
  }
}
