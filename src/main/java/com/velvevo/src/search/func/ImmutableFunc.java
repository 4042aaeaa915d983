/*
 * Constant search function: evaluate returns the value given to the constructor, whatever the
 * context.
 */
package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;

/**
 * Constant function. NULL stands for an absent criterion and is tested by identity.
 */
public class ImmutableFunc implements ISearchFunction {

  /**
   * Only these shared instances carry the identity meaning: new ImmutableFunc(null) also evaluates
   * to null but is not NULL.
   */
  public static final ImmutableFunc NULL = new ImmutableFunc(null);
  public static final ImmutableFunc EMPTYSTRING = new ImmutableFunc("");
  public static final ImmutableFunc ZEROINT = new ImmutableFunc(0);

  protected Object fValue;

  public ImmutableFunc(Object pValue) {
    fValue = pValue;
  }

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    return fValue;
  }

  @Override
  public int getCostFuncHint() {
    return 0;
  }
}
