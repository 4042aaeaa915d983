/*
 * Matches rows on their source node's life-cycle aspect. The node's state must be in a list of
 * states, its date must satisfy an operator against a date value, and a third list of bys is also
 * checked. LifeCyclePropsPredicate precomputes any criterion whose function has cost hint 0 and
 * otherwise evaluates it for each row. A row matches when the combined test equals the expected
 * outcome from matchValue().
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LifeCycleStates;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

public class LifeCycleStatesExecExp extends ExecutableExpBase {

	protected ISearchFunction fLcStates;
	/**
	 * ImmutableFunc.NULL here means no date criterion; fLcDateOp is the comparison operator used
	 * with the date.
	 */
	protected ISearchFunction fLcDate;
	protected String fLcDateOp;
	protected ISearchFunction fLcBys;

	public class LifeCyclePropsPredicate implements ISearchPredicate {
		protected boolean fResultAttempted;
		/* Propriétés calculées */
		protected String[] fComputedLcSt;
		protected ISearchFunction fComputedLcDt;
		protected String[] fComputedLcBys;

		public LifeCyclePropsPredicate(boolean pResultAttempted, ISearchContext.ISearchContextInternal pContext) throws Exception {
			fResultAttempted = pResultAttempted;
			if (fLcStates.getCostFuncHint() == 0) {
				fComputedLcSt = ObjectConverter.getStringList(fLcStates.evaluate(pContext));
			}
			// A zero-cost date is evaluated once and turned by OperatorNumbers into a function for
			// fLcDateOp. Otherwise, including the NULL case, the original function is kept and
			// evaluated for each row.
			if (fLcDate != ImmutableFunc.NULL && fLcDate.getCostFuncHint() == 0) {
				fComputedLcDt = OperatorNumbers.getFuncLong(fLcDateOp, fLcDate.evaluate(pContext));
			} else {
				fComputedLcDt = fLcDate;
			}
			if (fLcBys.getCostFuncHint() == 0) {
				fComputedLcBys = ObjectConverter.getStringList(fLcBys.evaluate(pContext));
			}
		}

		protected String[] getLcSt(ISearchContext.ISearchContextInternal pContext) throws Exception {
			if (fComputedLcSt != null) {
				return fComputedLcSt;
			}
			return ObjectConverter.getStringList(fLcStates.evaluate(pContext));
		}

		protected String[] getLcBys(ISearchContext.ISearchContextInternal pContext) throws Exception {
			if (fComputedLcBys != null) {
				return fComputedLcBys;
			}
			return ObjectConverter.getStringList(fLcBys.evaluate(pContext));
		}

		@Override
		public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
			try {
				ILifeCycleAspect vLc = pEntry.getSrcNode().getAspect(ILifeCycleAspect.TYPE);
				// The && short-circuits, so once the state test fails the date and bys tests do
				// not run; the combined result is then compared with fResultAttempted.
				return (evalState(pEntry, vLc) && evalDate(pEntry, vLc) && evalBys(pEntry, vLc)) == fResultAttempted;
			} catch (Exception e) {
				throw TunneledException.wrap(e);
			}
		}

		public boolean evalState(ISearchResultRow.ISearchResultRowInternal pEntry, ILifeCycleAspect pLc) throws Exception {
			String[] vStates = getLcSt(pEntry.getContext());
			// An empty state list imposes no state constraint.
			if (vStates.length == 0) {
				return true;
			}
			// A node without the aspect, or with an empty state, counts as
			// LifeCycleStates.DEFAULT_STATE.
			String vState = pLc == null ? LifeCycleStates.DEFAULT_STATE : pLc.getLcState();
			if (vState.length() == 0)
				vState = LifeCycleStates.DEFAULT_STATE;
			return ObjectConverter.stringListContain(vStates, vState);
		}

		public boolean evalDate(ISearchResultRow.ISearchResultRowInternal pEntry, ILifeCycleAspect pLc) throws Exception {
			if (fComputedLcDt == ImmutableFunc.NULL) {
				return true;
			}
			// When a date criterion is set, a node lacking the aspect does not pass.
			if (pLc == null) {
				return false;
			}
			// Compares the node's life-cycle date with the value evaluated for this row, using
			// fLcDateOp.
			return OperatorNumbers.evalLong(pLc.getLcDate(), fLcDateOp, fComputedLcDt.evaluate(pEntry.getContext()));
		}

		public boolean evalBys(ISearchResultRow.ISearchResultRowInternal pEntry, ILifeCycleAspect pLc) throws Exception {
			String[] vBys = getLcBys(pEntry.getContext());
			// An empty bys list imposes no constraint.
			if (vBys.length == 0) {
				return true;
			}
			throw new ScException("not implemented");
		}

		@Override
		public int getCostHint() {
			// Fixed cost used when AndExecExp orders predicates with COST_COMPARATOR.
			return 6;
		}
	}

	public LifeCycleStatesExecExp(ISearchExecutor pExecutor) {
		super(pExecutor);
	}

	public ISearchExecutableExp init(LifeCycleStates pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
		fLcStates = pExp.getLcStates();
		fLcDate = pExp.getLcDate();
		fLcDateOp = pExp.getLcDateOp();
		fLcBys = pExp.getLcBys();
		return this;
	}

	@Override
	public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
		return new LifeCyclePropsPredicate(matchValue(), pContext);
	}

}
