/*
 * Negates a sub-expression without computing any negation itself. compile passes the
 * sub-expression the opposite mode, and match and search then return the sub-expression's own
 * predicate or rows. The searchability checks are swapped the same way, so a Not is searchable
 * when its sub-expression is complementary-searchable, and the reverse.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import java.util.Iterator;

public class NotExecExp extends ExecutableExpBase {

	protected ISearchExecutableExp fSubExceutableExp = null;

	public NotExecExp(ISearchExecutor pExecutor) {
		super(pExecutor);
	}

	public NotExecExp init(Not pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
		pMakeContext.pushExp(pExp);
		// pExp is pushed on the make context while its sub-expression is built.
		fSubExceutableExp = getExecutor().makeExecutableExp(pExp.getSubExp(), pMakeContext);
		pMakeContext.popExp();
		return this;
	}

	public void init(ISearchExecutableExp pSubExecExp) throws Exception {
		fSubExceutableExp = pSubExecExp;
	}

	@Override
	public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
		// Returns the sub predicate unchanged, because compile already set the sub-expression to
		// matchFalse when this expression is in match mode.
		return fSubExceutableExp.match(pContext);
	}

	@Override
	public boolean isSearchable() throws Exception {
		return fSubExceutableExp.isComplementarySearchable();
	}

	@Override
	public boolean isComplementarySearchable() throws Exception {
		return fSubExceutableExp.isSearchable();
	}

	@Override
	public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
		return fSubExceutableExp.search(pContext);
	}

	@Override
	public void compile(ISearchExecutableExp.ExecMode pMode) throws Exception {
		super.compile(pMode);
		switch (pMode) {
			// Example: a Not compiled for search compiles its sub-expression for
			// complementarySearch, so search() returns the sub-expression's complementary rows.
			case complementarySearch:
				fSubExceutableExp.compile(ISearchExecutableExp.ExecMode.search);
				break;
			case match:
				fSubExceutableExp.compile(ISearchExecutableExp.ExecMode.matchFalse);
				break;
			case matchFalse:
				fSubExceutableExp.compile(ISearchExecutableExp.ExecMode.match);
				break;
			case search:
				fSubExceutableExp.compile(ISearchExecutableExp.ExecMode.complementarySearch);
				break;
			default:
				throw new Exception("ExecMode unknown:" + pMode);
		}
	}

	@Override
	public boolean provideData(String pKey) {
		return fSubExceutableExp.provideData(pKey);
	}

}
