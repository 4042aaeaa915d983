/*
 * Runs a conjunction of sub-expressions in the execution mode chosen by compile. In match modes it
 * builds every member's predicate and combines them. In search mode the first member, moved there
 * by compile, produces the candidate rows, and the other members plus any extra match members
 * filter them. In complementary search it unions the rows of each member. compile may reorder
 * fMembers, and search throws when fMode is neither search nor complementarySearch.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.PredicateFilterIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AndExecExp extends ExecutableExpBase {

	/**
	 * Member executables in build order until a search-mode compile swaps the searching member to
	 * index 0. init(pMembers) keeps the caller's array, so that swap reorders the caller's array
	 * too.
	 */
	protected ISearchExecutableExp[] fMembers;

	/**
	 * Match-only members that search mode adds as filters; null until initSearchCompiled or an
	 * addToMatchMembers call creates it.
	 */
	protected List<ISearchExecutableExp> fMatchMembers;

	public AndExecExp(ISearchExecutor pExecutor) {
		super(pExecutor);
	}

	public AndExecExp init(And pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
		List<ISearchExp> vMembers = pExp.getMembers();
		fMembers = new ISearchExecutableExp[vMembers.size()];
		// pExp stays pushed on the make context while the members are built, and is popped once
		// all of them are.
		pMakeContext.pushExp(pExp);
		for (int i = 0; i < vMembers.size(); i++) {
			fMembers[i] = getExecutor().makeExecutableExp(vMembers.get(i), pMakeContext);
		}
		pMakeContext.popExp();
		return this;
	}

	public void init(ISearchExecutableExp[] pMembers) throws Exception {
		fMembers = pMembers;
	}

	/**
	 * Sets search mode without going through compile, so fMode must still be unset. Only
	 * pSearchExpr is placed in fMembers, so search() takes its rows, and pMatchExpr is kept in
	 * fMatchMembers, whose members filter them.
	 */
	public void initSearchCompiled(ISearchExecutableExp pSearchExpr, ISearchExecutableExp pMatchExpr) throws Exception {
		assert fMode == null;
		fMode = ISearchExecutableExp.ExecMode.search;
		fMembers = new ISearchExecutableExp[1];
		fMembers[0] = pSearchExpr;
		fMatchMembers = new ArrayList<ISearchExecutableExp>();
		fMatchMembers.add(pMatchExpr);
	}

	@Override
	public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
		ISearchPredicate[] vSubPredicates = new ISearchPredicate[fMembers.length];
		for (int i = 0; i < vSubPredicates.length; i++) {
			vSubPredicates[i] = fMembers[i].match(pContext);
		}
		// Sub-predicates are ordered by COST_COMPARATOR before combining. In match mode they are
		// ANDed; in any other mode (matchFalse) they are combined with PredicateNand.
		Arrays.sort(vSubPredicates, ISearchPredicate.COST_COMPARATOR);
		return fMode == ISearchExecutableExp.ExecMode.match ? new PredicateAnd(vSubPredicates) : new PredicateNand(vSubPredicates);
	}

	@Override
	public boolean isSearchable() throws Exception {
		// One searchable member is enough, because search mode takes rows from it and filters them
		// with the others.
		for (int i = 0; i < fMembers.length; i++) {
			if (fMembers[i].isSearchable()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isComplementarySearchable() throws Exception {
		// Complementary search unions each member's own complementary results, so every member
		// must support it.
		for (int i = 0; i < fMembers.length; i++) {
			if (!(fMembers[i].isComplementarySearchable())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
		if (fMode == ISearchExecutableExp.ExecMode.search) {
			Iterator<ISearchResultRow.ISearchResultRowInternal> vIt = fMembers[0].search(pContext);
			int vMatchCount = fMatchMembers != null ? fMatchMembers.size() : 0;
			if (fMembers.length > 1 || vMatchCount > 0) {
				// Example: three members and one match member give 3 - 1 + 1 = 3 slots. Members 1
				// and 2 go to indices 0 and 1, and the match member goes to index 2.
				ISearchPredicate[] vSubPredicates = new ISearchPredicate[fMembers.length - 1 + vMatchCount];
				for (int i = 1; i < fMembers.length; i++) {
					vSubPredicates[i - 1] = fMembers[i].match(pContext);
				}
				for (int i = 0; i < vMatchCount; i++) {
					vSubPredicates[fMembers.length - 1 + i] = fMatchMembers.get(i).match(pContext);
				}
				Arrays.sort(vSubPredicates, ISearchPredicate.COST_COMPARATOR);
				vIt = new PredicateFilterIterator<ISearchResultRow.ISearchResultRowInternal>(vIt, new PredicateAnd(vSubPredicates));
			}
			return vIt;
		} else if (fMode == ISearchExecutableExp.ExecMode.complementarySearch) {
			// By De Morgan, the rows failing a conjunction are those failing any member. They are
			// therefore a union of each member's rows, merged in COMPARATOR_RESULTROW order; null
			// members are skipped.
			List<Iterator<ISearchResultRow.ISearchResultRowInternal>> vListUnion = new ArrayList<Iterator<ISearchResultRow.ISearchResultRowInternal>>(fMembers.length);
			for (ISearchExecutableExp vExecExp : fMembers) {
				if (vExecExp != null) {
					vListUnion.add(vExecExp.search(pContext));
				}
			}
			return CollectionUtil.newUnionSortedIterator(vListUnion, ISearchResultRow.COMPARATOR_RESULTROW);
		} else {
			throw new Exception("Wrong compile mode" + fMode);
		}
	}

	@Override
	public void compile(ISearchExecutableExp.ExecMode pMode) throws Exception {
		super.compile(pMode);
		switch (pMode) {
			case complementarySearch:
				for (ISearchExecutableExp vMember : fMembers) {
					vMember.compile(ISearchExecutableExp.ExecMode.complementarySearch);
				}
				break;
			case match:
			// Both match modes compile members in plain match, since match() applies the negation
			// for matchFalse through PredicateNand.
			case matchFalse:
				for (ISearchExecutableExp vMember : fMembers) {
					vMember.compile(ISearchExecutableExp.ExecMode.match);
				}
				break;
			case search: {
				/*
				 * Compile le premier membre searchable en search et le place en première position (il suffit d'une expression searchable), les autres membres sont compilés en match.
				 */
				boolean vSearchFound = false;
				// Example: for members [a, b, c] where only b and c are searchable, a compiles to
				// match and b to search. b is then swapped with a, giving [b, a, c], and c
				// compiles to match because a search member is already found.
				for (int i = 0; i < fMembers.length; i++) {
					ISearchExecutableExp vMember = fMembers[i];
					if (vSearchFound || !(vMember.isSearchable())) {
						// Déjà un membre en recherche ou pas compilable en recherche
						vMember.compile(ISearchExecutableExp.ExecMode.match);
					} else {
						// Compilation en search
						vMember.compile(ISearchExecutableExp.ExecMode.search);

						if (i > 0) { // Place en début
							ISearchExecutableExp vOther = fMembers[0];
							fMembers[0] = vMember;
							fMembers[i] = vOther;
						}
						vSearchFound = true;
					}
				}
				break;
			}
			default:
				throw new Exception("ExecMode unknown:" + pMode);
		}
	}

	protected void addToMatchMembersAnd(ISearchExecutableExp pExp) {
		if (pExp == null)
			return;
		// The list is created lazily, and a null argument adds nothing.
		if (fMatchMembers == null)
			fMatchMembers = new ArrayList<ISearchExecutableExp>();
		// A plain And is flattened so its members join fMatchMembers directly; OrExecExp is
		// excluded from this flattening.
		if ((pExp instanceof AndExecExp) && !(pExp instanceof OrExecExp)) {
			// Concatène les membres de l'expression imbriquée
			ISearchExecutableExp[] vMatchMembers = ((AndExecExp) pExp).fMembers;
			for (ISearchExecutableExp vExp : vMatchMembers)
				fMatchMembers.add(vExp);
		} else
			fMatchMembers.add(pExp);
	}

	protected void addToMatchMembersOr(ISearchExecutableExp pExp) {
		if (pExp == null)
			return;
		if (fMatchMembers == null)
			fMatchMembers = new ArrayList<ISearchExecutableExp>();
		// Nested OrExecExp members are flattened into the list; any other expression is added
		// whole.
		if (pExp instanceof OrExecExp) {
			// Concatène les membres de l'expression imbriquée
			ISearchExecutableExp[] vMatchMembers = ((AndExecExp) pExp).fMembers;
			for (ISearchExecutableExp vExp : vMatchMembers)
				fMatchMembers.add(vExp);
		} else
			fMatchMembers.add(pExp);
	}

	@Override
	public boolean provideData(String pKey) {
		// True as soon as any member provides the key.
		for (ISearchExecutableExp vExp : fMembers) {
			if (vExp.provideData(pKey)) {
				return true;
			}
		}
		return false;
	}

}
