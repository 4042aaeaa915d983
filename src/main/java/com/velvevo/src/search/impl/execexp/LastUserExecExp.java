/*
 * Matches rows by the user who last modified their source node, against a list of users produced
 * by a search function. match returns a LastUserPredicate, which compares list membership with the
 * expected outcome passed from matchValue().
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LastUser;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.util.lang.TunneledException;

public class LastUserExecExp extends ExecutableExpBase {

	protected ISearchFunction fUsersOrGroups;

	public class LastUserPredicate implements ISearchPredicate {
		/**
		 * Expected outcome: the predicate returns true when the membership test equals this value.
		 */
		protected boolean fResultAttempted;
		protected String[] fUsers;

		public LastUserPredicate(boolean pResultAttempted, ISearchContext.ISearchContextInternal pContext) throws Exception {
			fResultAttempted = pResultAttempted;
			// A function with cost hint 0 is evaluated once here and cached. Otherwise getUsers
			// rebuilds the list for each row using that row's context.
			if (fUsersOrGroups.getCostFuncHint() == 0) {
				fUsers = buildUserList(pContext);
			}
		}

		protected String[] getUsers(ISearchContext.ISearchContextInternal pContext) throws Exception {
			if (fUsers != null) {
				return fUsers;
			}
			return buildUserList(pContext);
		}

		protected String[] buildUserList(ISearchContext.ISearchContextInternal pContext) throws Exception {
			String[] vResult = ObjectConverter.getStringList(fUsersOrGroups.evaluate(pContext));
			// TODO Traiter les groupes
			return vResult;
		}

		@Override
		public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
			try {
				// Only the modification user field is collected from the row's source node.
				IFieldsCollector vCollector = FieldsCollectorBuilder.newFieldsCollector(SrcFeatureFields.DATAKEY_MODIFICATIONUSER);
				SrcFeatureFields.fillFields(pEntry.getSrcNode(), vCollector);
				String vLastUser = (String) vCollector.getData(SrcFeatureFields.DATAKEY_MODIFICATIONUSER);
				// A row with no last user matches only when the expected outcome is false.
				if (vLastUser == null) {
					return fResultAttempted == false;
				}
				String[] vUsers = getUsers(pEntry.getContext());
				return ObjectConverter.stringListContain(vUsers, vLastUser) == fResultAttempted;
			} catch (Exception e) {
				throw TunneledException.wrap(e);
			}
		}

		@Override
		public int getCostHint() {
			// Fixed cost used when AndExecExp orders predicates with COST_COMPARATOR.
			return 25;
		}
	}

	public LastUserExecExp(ISearchExecutor pExecutor) {
		super(pExecutor);
	}

	public ISearchExecutableExp init(LastUser pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
		fUsersOrGroups = pExp.getUsers();
		return this;
	}

	@Override
	public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
		return new LastUserPredicate(matchValue(), pContext);
	}

}
