package com.velvevo.src.search;

/**
 * Builds executable expressions for the expressions it supports.
 */
public interface ISearchExecutor {

  public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception;

  /** True if this executor runs the logical expressions (And, Or, Not) itself. */
  public boolean isOptimizedForLogicalExp();

  /** Null if this executor cannot run the expression. */
  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception;

  /**
   * Stack of the expressions being made, parents first.
   */
  public interface IMakeExecutableExpContext {

    public void pushExp(ISearchExp pExp);

    public ISearchExp popExp();
  }
}
