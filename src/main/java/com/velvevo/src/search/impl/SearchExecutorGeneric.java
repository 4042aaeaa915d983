/*
 * Turns search expressions into executable ones. makeExecutableExp first offers the whole
 * expression to the source executor when that executor handles logical expressions itself.
 * Otherwise it matches the exact class against the five generic expressions and builds the
 * matching executable with this executor as its own. Any other class falls back to the source
 * executor. MakeContext is a plain stack that callers push and pop while expressions are being
 * made.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.LastUser;
import com.velvevo.src.search.exp.LifeCycleStates;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.impl.execexp.AndExecExp;
import com.velvevo.src.search.impl.execexp.LastUserExecExp;
import com.velvevo.src.search.impl.execexp.LifeCycleStatesExecExp;
import com.velvevo.src.search.impl.execexp.NotExecExp;
import com.velvevo.src.search.impl.execexp.OrExecExp;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Executor of the generic expressions (And, Or, Not, LastUser, LifeCycleStates); any other expression
 * is made by the executor of the source, given to the constructor (null if none).
 */
public class SearchExecutorGeneric implements ISearchExecutor {

  protected ISearchExecutor fSrcExecutor;

  public SearchExecutorGeneric(ISearchExecutor pSrcExecutor) {
    fSrcExecutor = pSrcExecutor;
  }

  @Override
  public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    return false;
  }

  @Override
  public boolean isOptimizedForLogicalExp() {
    // Returning true means that an outer SearchExecutorGeneric built on this one hands each
    // expression to this one before trying its own cases.
    return true;
  }

  @Override
  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    // The source executor goes first when it runs the logical expressions itself.
    ISearchExecutableExp vExec = fSrcExecutor != null && fSrcExecutor.isOptimizedForLogicalExp() ? fSrcExecutor.makeExecutableExp(pExp, pMakeContext) : null;
    // A null from the source executor means it could not make this expression, so the generic
    // cases are tried.
    if (vExec != null)
      return vExec;
    // The class is compared with ==, so a subclass of And, Or or the others is not caught here and
    // goes to the source executor at the end.
    Class<? extends ISearchExp> vClass = pExp.getClass();
    if (vClass == And.class)
      return new AndExecExp(this).init((And) pExp, pMakeContext);
    if (vClass == Or.class)
      return new OrExecExp(this).init((Or) pExp, pMakeContext);
    if (vClass == Not.class)
      return new NotExecExp(this).init((Not) pExp, pMakeContext);
    if (vClass == LastUser.class)
      return new LastUserExecExp(this).init((LastUser) pExp, pMakeContext);
    if (vClass == LifeCycleStates.class)
      return new LifeCycleStatesExecExp(this).init((LifeCycleStates) pExp, pMakeContext);
    // The caller gets null when there is no source executor, or when it cannot make the expression
    // either.
    return fSrcExecutor != null ? fSrcExecutor.makeExecutableExp(pExp, pMakeContext) : null;
  }

  /**
   * Stack of the expressions being made.
   */
  public static class MakeContext implements IMakeExecutableExpContext {

    /**
     * ArrayDeque used as a LIFO stack: push and pop work on the head, so popExp returns the most
     * recently pushed expression and throws NoSuchElementException when the stack is empty.
     */
    protected Deque<ISearchExp> fStack = new ArrayDeque<ISearchExp>();

    @Override
    public void pushExp(ISearchExp pExp) {
      fStack.push(pExp);
    }

    @Override
    public ISearchExp popExp() {
      return fStack.pop();
    }
  }
}
