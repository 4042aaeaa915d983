/*
 * Keeps an in-memory index of users and groups, sorted by account, built from the OrientDB "users"
 * cluster, and writes every change back through the thread-local database. The first public call
 * runs init(). It creates the cluster if it is missing, or loads its records into linked
 * UsrInMem/GroupInMem nodes. It then reads the anonymous account from the storage properties and
 * applies the default users (only when the cluster was just created) and the forced users through
 * updateUser. updateUser and deleteUser each run a transaction and then refresh the in-memory
 * nodes. Roles are resolved by walking each node's parent groups.
 */
package eu.velvevo.userodb;

import com.orientechnologies.orient.core.hook.ORecordHook;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecord;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUser.UserType;
import eu.velvevo.commons.user.IUserBrowser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserUpdater;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserBase;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.userodb.config.UserOdbTypes;
import eu.velvevo.userodb.struct.lib.ValueGroup;
import eu.velvevo.userodb.struct.lib.ValueUser;
import eu.velvevo.userodb.struct.lib.ValueUserGroupAbstract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Construction du User Manager : - il récupère le dbDriver à la construction. - il appelle la méthode init (il faut que la db soit crée). - il charge les utilisateurs/groupes par défaut si besoin.
 */
public class UserOdbMgr implements IUserMgr, IUserUpdater, IUserBrowser, ORecordHook {
	/**
	 * Key that init() puts into every default and forced user's property map so that updateUser
	 * creates unknown groups named in "groups" instead of throwing. Note that this changes the
	 * caller's map.
	 */
	protected static final String CREATE_GROUP_IF_NONE = "CreateGroupIfNone";

	protected IWUnivers fUniverse;
	/**
	 * Source of the thread-local database and the storage properties; the constructor rejects
	 * null.
	 */
	protected IDbDriver fDbDriver;
	// Liste des utilisateurs par défaut.
	protected Map<String, Map<String, Object>> fDefaultUsers;
	// Liste des utilisateurs obligatoirement présents.
	protected Map<String, Map<String, Object>> fForcedUsers;
	/**
	 * Null until init() runs, and every public method uses that to know loading is still due.
	 * Nodes are shared and linked to each other, so an entry is updated in place rather than
	 * replaced.
	 */
	protected NavigableMap<String, UsrInMem> fUsers;

	/**
	 * In-memory node for one account; groups use the GroupInMem subclass, and fGroups links each
	 * node to its parent groups, forming the graph walked for roles and flattened groups.
	 */
	public static class UsrInMem implements Comparable {
		protected String fAccount;
		protected ORID fRid;
		protected GroupInMem[] fGroups;
		protected String[] fGrantedRoles;
		protected String[] fRefusedRoles;

		public String getAccount() {
			return fAccount;
		}

		/**
		 * The kind comes from the runtime class alone; no field stores it.
		 */
		public UserType getUserType() {
			return this instanceof GroupInMem ? UserType.group : UserType.user;
		}

		public ORID getRid() {
			return fRid;
		}

		/**
		 * Applies parent groups first, then this node's grants, then its refusals, so a node's own
		 * settings override inherited ones and a role both granted and refused on one node ends up
		 * refused. Example: group G grants "admin" and user U in G refuses it, so U's set ends
		 * without "admin". A null argument starts a fresh set.
		 */
		public RolesSet overrideRoles(RolesSet pRoles) {
			if (pRoles == null) {
				pRoles = new RolesSet();
			}

			if (fGroups != null) {
				for (UsrInMem vGroup : fGroups) {
					vGroup.overrideRoles(pRoles);
				}
			}
			if (fGrantedRoles != null) {
				for (String vRole : fGrantedRoles) {
					pRoles.add(vRole);
				}
			}
			if (fRefusedRoles != null) {
				for (String vRole : fRefusedRoles) {
					pRoles.remove(vRole);
				}
			}

			return pRoles;
		}

		/**
		 * Same walk as overrideRoles but only through the parent groups, so this node's own grants
		 * and refusals are left out.
		 */
		public RolesSet getInheritedRoles() {
			RolesSet vRoles = new RolesSet();

			if (fGroups != null) {
				for (UsrInMem vGroup : fGroups) {
					vGroup.overrideRoles(vRoles);
				}
			}

			return vRoles;
		}

		/**
		 * Lists ancestors parents-first and ends with this account; a group reached by two paths
		 * appears twice. Example: U in G1 and G2, G1 in G0: countGroups gives 2+1+1 = 4 and the
		 * array is [G0, G1, G2, U].
		 */
		public String[] getFlattenedGroups() {
			String[] vResult = new String[countGroups()];
			writeFlatGroups(vResult, 0);
			return vResult;
		}

		protected int countGroups() {
			if (fGroups == null) {
				// A node without groups counts only itself.
				return 1;
			}
			int vTotal = 0;
			for (UsrInMem vGroup : fGroups) {
				vTotal += vGroup.countGroups();
			}
			return vTotal + 1;
		}

		/**
		 * Writes from pOffset and returns the next free index; its visiting order must match
		 * countGroups or the array bound is exceeded.
		 */
		protected int writeFlatGroups(String[] pResult, int pOffset) {
			if (fGroups != null) {
				for (UsrInMem vGroup : fGroups) {
					pOffset = vGroup.writeFlatGroups(pResult, pOffset);
				}
			}
			pResult[pOffset++] = fAccount;
			return pOffset;
		}

		@Override
		public int compareTo(Object pObject) {
			int vResult = 0;
			if (pObject instanceof UsrInMem) {
				UsrInMem vUser = (UsrInMem) pObject;
				// Ordering is by account only; any object that is not a UsrInMem compares as
				// equal.
				vResult = getAccount().compareTo(vUser.getAccount());
			}
			return vResult;
		}

	}

	public static class GroupInMem extends UsrInMem {
		/**
		 * Depth-first search, by identity, of this group's ancestors for pGroupToSearch; pFrom
		 * only feeds the message. Example: A is a member of B and B is edited to join A:
		 * A.checkCycle(B, A) finds B in A's groups and throws.
		 */
		protected void checkCycle(GroupInMem pGroupToSearch, GroupInMem pFrom) {
			if (fGroups != null) {
				for (int i = 0; i < fGroups.length; i++) {
					if (fGroups[i] == pGroupToSearch) {
						throw LogMgr.newException(
								"Le groupe %1$s ne peut appartenir au groupe %2$s car %2$s appartient à %1$s (cycle infini).",
								pGroupToSearch.fAccount, pFrom.fAccount);
					}
					fGroups[i].checkCycle(pGroupToSearch, pFrom);
				}
			}
		}
	}

	// *****************************************************************************************************************
	// FONCTIONNAL
	// *****************************************************************************************************************

	public UserOdbMgr(IWUnivers pUniverse, IDbDriver pDbDriver) {
		// Only the driver is checked; the universe is stored as given.
		if (pDbDriver == null) {
			throw new java.lang.IllegalArgumentException("No dbDriver available.");
		}
		fUniverse = pUniverse;
		fDbDriver = pDbDriver;
	}

	/**
	 * Mise en marche du userMgr. VOIR init(). Appelle la méthode init et génère les users par defaut si besoin.
	 * 
	 * @throws Exception
	 */
	public synchronized void initUserMgr() throws Exception {
		// init() returns at once when the index already exists, so repeated calls reload nothing.
		init();
	}

	// *****************************************************************************************************************
	// CONFIGURATION
	// *****************************************************************************************************************

	public void addDefaultUser(String pAccount, Map<String, Object> pProperties) {
		// Defaults are only read by init() when it creates the users cluster, so they must be
		// added before the first public call triggers init().
		if (fDefaultUsers == null) {
			fDefaultUsers = new HashMap<>();
		}
		fDefaultUsers.put(pAccount, pProperties);
	}

	public void addForcedUser(String pAccount, Map<String, Object> pProperties) {
		// Forced users are applied on every init(), overwriting stored values for the properties
		// they carry; they too must be registered before init().
		if (fForcedUsers == null) {
			fForcedUsers = new HashMap<>();
		}
		fForcedUsers.put(pAccount, pProperties);
	}

	// *****************************************************************************************************************
	// PUBLIC DE IUSERMGR
	// *****************************************************************************************************************

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapted(Class<T> pInterface) {
		// The same instance serves both adapter interfaces; any other interface gives null.
		if (pInterface == IUserUpdater.class) {
			return (T) this;
		}
		if (pInterface == IUserBrowser.class) {
			return (T) this;
		}
		return null;
	}

	@Override
	public synchronized IUser getUser(String pAccount) throws Exception {
		if (fUsers == null) {
			init();
		}
		UsrInMem vUser = fUsers.get(pAccount);
		// Each call wraps the shared node in a new UserOdb; an unknown account gives null.
		return vUser != null ? new UserOdb(this, vUser) : null;
	}

	// Compte de l'utilisateur du système en charge des requetes annonyme/
	// non identifiees
	protected String fAnonymousUserAccount;

	@Override
	public synchronized IUser getAnonymousUser() throws Exception {
		if (fUsers == null) {
			init();
		}
		if (fAnonymousUserAccount == null) {
			return null;
		}
		// A stored account that has no record yet is created on demand with empty properties,
		// which makes a live plain user, and is then re-read from the index.
		UsrInMem vUser = fUsers.get(fAnonymousUserAccount);
		if (vUser == null) {
			updateUser(fAnonymousUserAccount, Collections.<String, Object>emptyMap());
			vUser = fUsers.get(fAnonymousUserAccount);
		}
		return new UserOdbAnonymous(this, vUser);
	}

	@Override
	public synchronized List<IUser> listAllUsers() throws Exception {
		if (fUsers == null) {
			init();
		}
		List<IUser> vResult = new ArrayList<>(fUsers.size());
		// TreeMap values come in account order.
		for (UsrInMem vUsr : fUsers.values()) {
			vResult.add(new UserOdb(this, vUsr));
		}
		return vResult;
	}

	// *****************************************************************************************************************
	// PUBLIC DE IUSERUPDATER
	// *****************************************************************************************************************

	@Override
	public boolean isUserUpdatable(IUser pUser) throws Exception {
		return true;
	}

	@Override
	public synchronized boolean updateUser(String pAccount, Map<String, Object> pProperties) throws Exception {
		if (fUsers == null) {
			init();
		}

		IDatabase vDb = fDbDriver.getThreadLocalDatabase();

		boolean vCreated = false;

		// Null counts as false, so a missing group makes the call fail.
		Boolean vCreateGroupIfNone = (Boolean) pProperties.get(CREATE_GROUP_IF_NONE);

		// Note, pas d'anonymous ici Ca se traite dans getAnonymous (pour des besoins de syncho).

		vDb.begin();
		try {
			UsrInMem vUsr = fUsers.get(pAccount);

			IRecordStruct<IValue<?>> vRecord = null;
			ValueUserGroupAbstract<?> vValue = null;

			// userType is only read when creating; an existing account keeps its kind whatever is
			// passed.
			String vUserType = (String) pProperties.get("userType");
			if (vUsr != null) {
				// (1) Modification
				vRecord = (IRecordStruct) vDb.load(vUsr.fRid);
				vValue = (ValueUserGroupAbstract<?>) vRecord.getValue();
			}
			if (vUsr == null) {
				// (1) Creation
				vCreated = true;
				// The kind is chosen by matching userType against the group type's name; any other
				// value, or none, makes a plain user.
				vRecord = vDb.newRecord("users");

				if (vUserType != null && vUserType.equals(UserType.group.toString())) {
					vValue = new ValueGroup(pAccount, vRecord);
					vUsr = new GroupInMem();
					vUsr.fAccount = pAccount;
				} else {
					vValue = new ValueUser(pAccount, vRecord);
					vUsr = new UsrInMem();
					vUsr.fAccount = pAccount;
				}

				vRecord.setValue(vValue);
			}

			// (2) Traitement des deux cas (user ou group)
			if (vUsr.getUserType() == UserType.user) {
				ValueUser vValueUser = (ValueUser) vValue;
				if (pProperties.containsKey("lastName")) {
					vValueUser.setLastName(pProperties.get("lastName").toString());
				}
				if (pProperties.containsKey("firstName")) {
					vValueUser.setFirstName(pProperties.get("firstName").toString());
				}
				if (pProperties.containsKey("password")) {
					// With no salt option set the plain digest is used; otherwise the account, the
					// creation date and the salt are mixed in as set by setEncryptPasswordSalt. A
					// new user's creation date is read before the first save.
					byte[] vEncryptedPassword;
					// Verif si on a un ajout de creationDt ou de nom de compte au mot de passe afin d'en assurer l'unicité
					if (!fEncryptAddAccount && !fEncryptAddDt && fEncryptAddSalt == null) {
						vEncryptedPassword = UserBase.digestPassword(pProperties.get("password").toString());
					} else {
						vEncryptedPassword = UserBase.digestPassword(
								fEncryptAddAccount ? pAccount : null,
								pProperties.get("password").toString(),
								fEncryptAddDt ? ((ValueUser) vValue).getCreationDt() : 0L,
								fEncryptAddSalt);
					}
					vValueUser.setDigestPassword(vEncryptedPassword);
				}
				if (pProperties.containsKey("email")) {
					vValueUser.setEmail(pProperties.get("email").toString());
				}
				if (pProperties.containsKey("isSuperAdmin")) {
					// Only the exact text "true" sets the flag; the loader stores a Boolean, whose
					// toString gives "true" or "false".
					vValueUser.setSuperAdmin(pProperties.get("isSuperAdmin").toString().equals("true"));
				}
			} else {
				ValueGroup vValueGroup = (ValueGroup) vValue;
				if (pProperties.containsKey("groupName")) {
					vValueGroup.setName(pProperties.get("groupName").toString());
				}
				if (pProperties.containsKey("email")) {
					vValueGroup.setEmail(pProperties.get("email").toString());
				}
			}

			// (3) Le traitement du status vaut pour tous les types d'users
			if (pProperties.containsKey("isDisabled") && pProperties.get("isDisabled").toString().equals("true")) {
				vValue.setStatus(ValueUserGroupAbstract.USERSTATUS_DISABLED);
			} else {
				vValue.setStatus(ValueUserGroupAbstract.USERSTATUS_LIVE);
			}

			// (4) Le traitement des groupes vaut pour tous les types d'users
			if (pProperties.containsKey("groups")) {
				List<String> vList = (List<String>) pProperties.get("groups");
				UsrInMem[] vListUsr = new UsrInMem[vList.size()];
				for (int i = 0; i < vListUsr.length; i++) {
					String vGroupAccount = vList.get(i);
					vListUsr[i] = fUsers.get(vGroupAccount);
					if (vListUsr[i] == null) {
						if (vCreateGroupIfNone == null || !vCreateGroupIfNone) {
							throw LogMgr.newException("Group '%s' is unknown.", vGroupAccount);
						}
						Map<String, Object> vProps = new HashMap<>();
						vProps.put("userType", UserType.group.toString());
						// Nested call on the same thread (synchronized is reentrant) with its own
						// begin and commit while this transaction is open.
						updateUser(vGroupAccount, vProps);
						vListUsr[i] = fUsers.get(vGroupAccount);
					}
					// An existing plain user named as a group is rejected.
					if (!(vListUsr[i] instanceof GroupInMem)) {
						throw LogMgr.newException("'%s' is not a goup but is declared in the '%s' group list", vGroupAccount,
								pAccount);
					}
					// Only an existing group can have members, so only then can a new parent close
					// a loop; the group itself as its own parent closes one at once.
					if (!vCreated && vUsr instanceof GroupInMem) {
						if (vListUsr[i] == vUsr) {
							throw LogMgr.newException("Group '%s' cannot be one of its own groups (endless cycle).", pAccount);
						}
						((GroupInMem) vListUsr[i]).checkCycle((GroupInMem) vUsr, (GroupInMem) vListUsr[i]);
					}
				}
				vValue.setGroups(vListUsr);
			}

			// (5) Le traitement des roles vaut pour tous les types d'users
			if (pProperties.containsKey("grantedRoles")) {
				List<String> vList = (List<String>) pProperties.get("grantedRoles");
				String[] vRoles = vList.toArray(new String[vList.size()]);
				vValue.setGrantedRoles(vRoles);
			}

			if (pProperties.containsKey("refusedRoles")) {
				List<String> vList = (List<String>) pProperties.get("refusedRoles");
				String[] vRoles = vList.toArray(new String[vList.size()]);
				vValue.setRefusedRoles(vRoles);
			}

			vValue.getStamp().updateTouchStamp();

			// (6b) Sauvegarde en appel aussi après la modification du record. La ligne qui suit sauve udn update ou un insert suivant l'état de vRecord.
			vDb.save(vRecord);

			// (6c) Réinit après modif.
			initUsr(vUsr, vValue);
			fUsers.put(pAccount, vUsr); // Dans le cas d'un nouveau user.

			// Refreshes the calling thread's user when it is the account just changed, so its
			// cached roles and groups match.
			IUser vCurrentUser = ThreadUser.getUser();
			if (vCurrentUser != null && vCurrentUser.getAccount().equals(pAccount) && vCurrentUser instanceof UserOdb) {
				((UserOdb) vCurrentUser).resetAfterChange(vUsr, vValue);
			}
		} catch (Exception e) {
			// Rolls back and rethrows any failure; commit follows only when the whole block
			// succeeded.
			vDb.rollback();
			throw e;
		}
		vDb.commit();

		// True when an existing account was modified, false when one was created.
		return !vCreated;
	}

	@Override
	public synchronized boolean deleteUser(String pAccount) throws Exception {
		if (fUsers == null) {
			init();
		}

		UsrInMem vUser = fUsers.get(pAccount);
		if (vUser != null) {
			IDatabase vDb = fDbDriver.getThreadLocalDatabase();
			try {
				// While registered, this instance receives record events from the delete
				// transaction through onTrigger; the finally block unregisters it even when the
				// delete fails.
				vDb.registerHook(this);
				vDb.begin();
				try {
					ORecord<?> vRecord = vDb.load(vUser.fRid);
					vDb.delete((com.orientechnologies.orient.core.record.ORecordInternal<?>) vRecord);
				} catch (Exception e) {
					vDb.rollback();
					throw e;
				}
				vDb.commit();
				// The index entry is removed only after commit; an unknown account returns false
				// without touching the database.
				fUsers.remove(pAccount);
			} finally {
				vDb.unregisterHook(this);
			}
			return true;
		}
		return false;
	}

	/**
	 * Définition d'un user autoriseé a faire des login anonymous.
	 * 
	 * On persiste en base le nom de l'anonymous user.
	 * 
	 * @see UserOdbAnonymous
	 */
	public synchronized void setAnonymousUser(String pAccount) {
		// Stored in the storage properties, from where init() reads it again on the next start.
		fDbDriver.getStorage().setProperty("anonymousAccount", pAccount);
		// The account does not need to exist yet; getAnonymousUser creates it on first use.
		fAnonymousUserAccount = pAccount;
	}

	// *****************************************************************************************************************
	// PRIVATE
	// *****************************************************************************************************************

	protected void init() throws Exception {
		// Every caller in this class is synchronized, so the monitor is held here.
		assert Thread.holdsLock(this);

		if (fUsers != null) {
			return;
		}
		// Assigned before loading so that the nested updateUser calls below find a non-null index
		// and do not re-enter loading.
		fUsers = new TreeMap<>();

		// Type definitions are set up before any record is read.
		UserOdbTypes.init();
		IDatabase vDb = fDbDriver.getThreadLocalDatabase();
		boolean vNew = false;
		// A negative id means there is no cluster: it is created empty and vNew marks this as a
		// first start.
		if (vDb.getClusterIdByName("users") < 0) {
			vDb.addPhysicalCluster("users", "users", -1);
			vNew = true;
		} else {
			ORecordIteratorCluster<IRecordStruct<ValueGroup>> vItUsers = vDb.browseCluster("users");
			loadUsers(vItUsers);
		}

		String vAnonymousAccount = fDbDriver.getStorage().getProperty("anonymousAccount");
		if (vAnonymousAccount != null) {
			fAnonymousUserAccount = vAnonymousAccount;
		} else {
			fAnonymousUserAccount = "";
		}

		// Creation des users par defaut si la base etais vide au chargement.
		if (vNew && fDefaultUsers != null) {
			for (Map.Entry<String, Map<String, Object>> vEntry : fDefaultUsers.entrySet()) {
				Map<String, Object> vUser = vEntry.getValue();
				vUser.put(CREATE_GROUP_IF_NONE, Boolean.TRUE);
				updateUser(vEntry.getKey(), vUser);
				// Only a String value "true", in any letter case, marks the entry as anonymous; a
				// missing value gives false.
				if (Boolean.parseBoolean((String) vEntry.getValue().get("isAnonymous"))) {
					setAnonymousUser(vEntry.getKey());
				}
			}
		}

		// Creation des utilisateurs obligatoires lors du deroulement du programme
		if (fForcedUsers != null) {
			for (Map.Entry<String, Map<String, Object>> vEntry : fForcedUsers.entrySet()) {
				Map<String, Object> vUser = vEntry.getValue();
				vUser.put(CREATE_GROUP_IF_NONE, Boolean.TRUE);
				updateUser(vEntry.getKey(), vUser);
				if (Boolean.parseBoolean((String) vEntry.getValue().get("isAnonymous"))) {
					setAnonymousUser(vEntry.getKey());
				}
			}
		}
	}

	/**
	 * A node may already exist as a placeholder made by initUsr for an earlier record's group
	 * reference; reusing it keeps existing links valid.
	 */
	protected void loadUsers(ORecordIteratorCluster<IRecordStruct<ValueGroup>> pIterator) {
		for (IRecordStruct<ValueGroup> vRecord : pIterator) {
			ValueUserGroupAbstract<?> vValue = vRecord.getValue();
			UsrInMem vUser = fUsers.get(vValue.getAccount());
			if (vUser == null) {
				// The record's struct decides whether the node is a group or a user.
				vUser = vValue.getStruct() == UserOdbTypes.GROUP ? new GroupInMem() : new UsrInMem();
				vUser.fAccount = vValue.getAccount();
				fUsers.put(vUser.fAccount, vUser);
			}
			initUsr(vUser, vValue);
		}
	}

	/**
	 * Rebuilds a node from a stored value: record id, parent links and roles. A group name not yet
	 * indexed gets a placeholder GroupInMem, filled in when its record loads.
	 */
	protected void initUsr(UsrInMem pUser, ValueUserGroupAbstract<?> pValue) {
		pUser.fRid = pValue.getRecord().getIdentity();

		// Cleared first so that memberships dropped from the record disappear.
		pUser.fGroups = null;
		String[] vGroups = pValue.getGroups();
		if (vGroups != null) {
			pUser.fGroups = new GroupInMem[vGroups.length];
			for (int i = 0; i < vGroups.length; i++) {
				UsrInMem vGroup = fUsers.get(vGroups[i]);
				if (vGroup == null) {
					vGroup = new GroupInMem();
					vGroup.fAccount = vGroups[i];
					fUsers.put(vGroup.fAccount, vGroup);
				}

				if (vGroup instanceof GroupInMem) {
					pUser.fGroups[i] = (GroupInMem) vGroup;
				}
			}
		}

		pUser.fGrantedRoles = pValue.getGrantedRoles();
		pUser.fRefusedRoles = pValue.getRefusedRoles();
	}

	// *****************************************************************************************************************
	// INTERNAL ORecordHook
	// *****************************************************************************************************************

	@Override
	public boolean onTrigger(TYPE pType, ORecord<?> pRecord) {
		assert Thread.holdsLock(this);
		// Only after-update events refresh a node; the method returns false in every case. The
		// hook is registered only by deleteUser, which holds the monitor.
		if (pType != TYPE.AFTER_UPDATE) {
			return false;
		}

		if (pRecord instanceof IRecordStruct
				&& ((IRecordStruct<?>) pRecord).getValue() instanceof ValueUserGroupAbstract) {
			ValueUserGroupAbstract<?> vUserValue = (ValueUserGroupAbstract<?>) ((IRecordStruct<?>) pRecord).getValue();
			initUsr(fUsers.get(vUserValue.getAccount()), vUserValue);
		}

		return false;
	}

	/**
	 * Password-digest options from setEncryptPasswordSalt; all are off or null by default, which
	 * selects the plain digest.
	 */
	protected boolean fEncryptAddDt;
	protected boolean fEncryptAddAccount;
	protected byte[] fEncryptAddSalt;

	/**
	 * Splits on "+": "account" and "creationDt" set their flags, and any other token becomes the
	 * salt as UTF-8 bytes, with the last one winning. Example: "account+s1" sets
	 * fEncryptAddAccount and the salt bytes of "s1". Flags are never cleared, so repeated calls
	 * add up.
	 */
	protected void setEncryptPasswordSalt(String pEncrypt) {
		StringTokenizer vSt = new StringTokenizer(pEncrypt, "+");
		while (vSt.hasMoreElements()) {
			String vWord = vSt.nextToken();
			if (vWord.equals("account")) {
				fEncryptAddAccount = true;
				continue;
			}
			if (vWord.equals("creationDt")) {
				fEncryptAddDt = true;
				continue;
			}
			try {
				fEncryptAddSalt = vWord.getBytes("UTF-8");
			} catch (Exception e) {
				// On failure the error is logged and the previous salt is kept.
				LogMgr.publishException(e);
			}
		}
	}
}
