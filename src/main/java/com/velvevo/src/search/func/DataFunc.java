package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;

/**
 * Data of the context under a key: evaluated on a row, the data set on that row.
 */
public class DataFunc implements ISearchFunction {

  protected String fDataKey;

  public DataFunc(String pDataKey) {
    fDataKey = pDataKey;
  }

  public String getDataKey() {
    return fDataKey;
  }

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    return pContext.getData(fDataKey);
  }

  @Override
  public int getCostFuncHint() {
    return 1;
  }
}
