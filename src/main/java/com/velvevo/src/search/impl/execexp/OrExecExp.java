package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.Or;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.PredicateFilterIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Executable form of an Or, the dual of {@link AndExecExp}: in search mode the union of the members'
 * searches; in complementarySearch member 0 yields the rows not matching it and the other members,
 * compiled in matchFalse, filter them. In match modes the members are compiled in matchFalse.
 */
public class OrExecExp extends AndExecExp {

  public OrExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public OrExecExp init(Or pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    super.init(pExp, pMakeContext);
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    ISearchPredicate[] vSubPredicates = new ISearchPredicate[fMembers.length];
    for (int i = 0; i < vSubPredicates.length; i++) {
      vSubPredicates[i] = fMembers[i].match(pContext);
    }
    Arrays.sort(vSubPredicates, ISearchPredicate.COST_COMPARATOR);
    // The members' predicates are true when a member is false: a or b = nand(not a, not b).
    return fMode == ISearchExecutableExp.ExecMode.match ? new PredicateNand(vSubPredicates) : new PredicateAnd(vSubPredicates);
  }

  @Override
  public boolean isSearchable() throws Exception {
    for (ISearchExecutableExp vMember : fMembers) {
      if (!vMember.isSearchable())
        return false;
    }
    return true;
  }

  @Override
  public boolean isComplementarySearchable() throws Exception {
    for (ISearchExecutableExp vMember : fMembers) {
      if (vMember.isComplementarySearchable())
        return true;
    }
    return false;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    if (fMode == ISearchExecutableExp.ExecMode.search) {
      List<Iterator<ISearchResultRow.ISearchResultRowInternal>> vListUnion = new ArrayList<Iterator<ISearchResultRow.ISearchResultRowInternal>>(fMembers.length);
      for (ISearchExecutableExp vExecExp : fMembers)
        vListUnion.add(vExecExp.search(pContext));
      return CollectionUtil.newUnionSortedIterator(vListUnion, ISearchResultRow.COMPARATOR_RESULTROW);
    } else if (fMode == ISearchExecutableExp.ExecMode.complementarySearch) {
      Iterator<ISearchResultRow.ISearchResultRowInternal> vIt = fMembers[0].search(pContext);
      if (fMembers.length > 1) {
        ISearchPredicate[] vSubPredicates = new ISearchPredicate[fMembers.length - 1];
        for (int i = 1; i < fMembers.length; i++)
          vSubPredicates[i - 1] = fMembers[i].match(pContext);
        Arrays.sort(vSubPredicates, ISearchPredicate.COST_COMPARATOR);
        vIt = new PredicateFilterIterator<ISearchResultRow.ISearchResultRowInternal>(vIt, new PredicateAnd(vSubPredicates));
      }
      return vIt;
    }
    throw new Exception("Wrong compile mode" + fMode);
  }

  @Override
  public void compile(ISearchExecutableExp.ExecMode pMode) throws Exception {
    fMode = pMode;
    switch (pMode) {
      case search:
        for (ISearchExecutableExp vMember : fMembers)
          vMember.compile(ISearchExecutableExp.ExecMode.search);
        break;
      case match:
      case matchFalse:
        for (ISearchExecutableExp vMember : fMembers)
          vMember.compile(ISearchExecutableExp.ExecMode.matchFalse);
        break;
      case complementarySearch: {
        // The first complementary searchable member yields the rows and moves to index 0.
        boolean vSearchFound = false;
        for (int i = 0; i < fMembers.length; i++) {
          ISearchExecutableExp vMember = fMembers[i];
          if (vSearchFound || !vMember.isComplementarySearchable()) {
            vMember.compile(ISearchExecutableExp.ExecMode.matchFalse);
          } else {
            vMember.compile(ISearchExecutableExp.ExecMode.complementarySearch);
            fMembers[i] = fMembers[0];
            fMembers[0] = vMember;
            vSearchFound = true;
          }
        }
        break;
      }
      default:
        throw new Exception("ExecMode unknown:" + pMode);
    }
  }
}
