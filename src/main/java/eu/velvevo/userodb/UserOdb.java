/*
 * Adapts a user or group record stored in OrientDB to the commons user interfaces. Account, type,
 * group and role queries are answered from the in-memory entry held by the manager. Email, names,
 * flags, stamp and password digest come from the stored value, which is loaded once per instance
 * through the manager's thread-local database and kept in fValue. resetAfterChange replaces the
 * entry and the cached value and clears the password and display-name caches. getAdapted exposes
 * this object for four interfaces and exposes the manager for IUserMgr.
 */
package eu.velvevo.userodb;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUserTouchStampable;
import eu.velvevo.commons.user.UserBase;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.userodb.struct.lib.ValueGroup;
import eu.velvevo.userodb.struct.lib.ValueUser;
import eu.velvevo.userodb.struct.lib.ValueUserGroupAbstract;
import eu.velvevo.wspodb.auth.IOdbUserAdapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class UserOdb extends UserBase implements IUserGroupable, IUserRolable, IUserTouchStampable, IOdbUserAdapter {

	/**
	 * Accės au UserMgr Odb
	 */
	protected UserOdbMgr fUserMgr;
	/**
	 * Les infos pour cet utilisateur mises en mémoire : account, indications sur les groupes d'appartenance
	 */
	protected UserOdbMgr.UsrInMem fUserInMem;
	/**
	 * Valeur d'un User ou d'un Group, cachée pour optimiser les accés
	 */
	protected ValueUserGroupAbstract<?> fValue;

	/**
	 * Idée de soulager un peu le pauvre serveur en ne recalculant pas le digest si le mot de passe est identique au précédent
	 */
	protected String fPasswordChecked = null;

	/**
	 * Only stores the manager and the entry; the stored value is loaded later, on first access.
	 */
	protected UserOdb(UserOdbMgr pUserMgr, UserOdbMgr.UsrInMem pUserInMem) {
		fUserMgr = pUserMgr;
		fUserInMem = pUserInMem;
	}

	@Override
	public <T> T getAdapted(Class<T> pInterface) {
		// Any interface other than the five tested here yields null.
		if (pInterface == IUserGroupable.class)
			return (T) this;
		if (pInterface == IUserRolable.class)
			return (T) this;
		if (pInterface == IUserTouchStampable.class)
			return (T) this;
		if (pInterface == IOdbUserAdapter.class)
			return (T) this;
		if (pInterface == IUserMgr.class)
			return (T) fUserMgr;
		return null;
	}

	@Override
	public String getAccount() {
		return fUserInMem.fAccount;
	}

	@Override
	public UserType getUserType() {
		return fUserInMem.getUserType();
	}

	@Override
	public String getEmail() {
		ValueUserGroupAbstract<?> vValue = getValue();
		return vValue != null ? vValue.getEmail() : null;
	}

	@Override
	public String getLastName() {
		// Groups carry no first or last name; checking the type first avoids the ValueUser cast in
		// getValueUser failing on a group record.
		if (getUserType() == UserType.group)
			return null;
		ValueUser vValue = getValueUser();
		return vValue != null ? vValue.getLastName() : null;
	}

	@Override
	public String getFirstName() {
		if (getUserType() == UserType.group)
			return null;
		ValueUser vValue = getValueUser();
		return vValue != null ? vValue.getFirstName() : null;
	}

	@Override
	public String getName() {
		// For a group the name comes from its stored value; users fall back to the base
		// implementation.
		if (getUserType() == UserType.group) {
			ValueGroup vValue = getValueGroup();
			return vValue != null ? vValue.getName() : null;
		} else
			return super.getName();
	}

	@Override
	public boolean isAnonymous() {
		return false;
	}

	@Override
	public boolean isDisabled() {
		ValueUserGroupAbstract<?> vValue = getValue();
		// An entry without a rid has no value and is reported as disabled, so checkPassword
		// rejects it before getValueUser can return null.
		return vValue != null ? vValue.isDisabled() : true;
	}

	@Override
	public boolean isSuperAdmin() {
		if (getUserType() == UserType.group)
			return false;
		ValueUser vValue = getValueUser();
		return vValue != null ? vValue.isSuperAdmin() : false;
	}

	@Override
	public boolean isDeleted() {
		ValueUserGroupAbstract<?> vValue = getValue();
		return vValue != null ? vValue.isDeleted() : true;
	}

	@Override
	public boolean checkPassword(String pPassword) {
		// Disabled entries and groups never authenticate, whatever the password.
		if (isDisabled() || getUserType() == UserType.group)
			return false;
		ValueUser vUser = getValueUser();
		byte[] vDigestPassword = vUser.getDigestPassword();
		// A stored digest of null accepts any password, null included, with no hashing and no
		// pause.
		boolean vResult = vDigestPassword == null; // Cas d'un utilisateur dont le password est à null, il sera logguable somme toute...
		if (!vResult && pPassword != null) {
			try {
				// Once a password has been accepted, later calls compare only with that remembered
				// string (constant-time, on UTF-8 bytes) and compute no digest, until
				// resetAfterChange clears it.
				if (fPasswordChecked != null) {// Optimisation du cas où le mot de passe est identique à un précédent
					vResult = MessageDigest.isEqual(pPassword.getBytes(StandardCharsets.UTF_8), fPasswordChecked.getBytes(StandardCharsets.UTF_8));
				} else {
					// The salted form is used as soon as any option is set: for example, with only
					// a salt configured the call is digestPassword(null, password, 0, salt), so
					// the account and creation date are left out.
					if (fUserMgr.fEncryptAddAccount || fUserMgr.fEncryptAddDt || fUserMgr.fEncryptAddSalt != null) {
						vResult = MessageDigest.isEqual(vDigestPassword, digestPassword(fUserMgr.fEncryptAddAccount ? vUser.getAccount() : null, pPassword, fUserMgr.fEncryptAddDt ? vUser.getCreationDt() : 0, fUserMgr.fEncryptAddSalt));
					} else {
						vResult = MessageDigest.isEqual(vDigestPassword, digestPassword(pPassword));
					}
					// Only a successful match is remembered, so a wrong password is hashed again
					// on every try.
					if (vResult)
						fPasswordChecked = pPassword;
				}
			} catch (Exception e) {
				// An error while hashing is logged and leaves the result false, which also
				// triggers the pause below.
				LogMgr.publishException(e);
			}
			// The pause applies to each failed comparison of a non-null password; a null password
			// against a non-null digest fails at once.
			if (!vResult && sTimeSleepWhenCheckingPasswordFailed > 0) {// Pause après un mot de passe invalide
				try {
					Thread.sleep(sTimeSleepWhenCheckingPasswordFailed);
				} catch (Exception e) {
				}
			}
		}
		return vResult;
	}

	@Override
	public List<String> getGroups() throws Exception {
		// Returns the accounts of the direct groups only, in the order of the entry's array;
		// getFlattenedGroups gives the wider set.
		if (fUserInMem.fGroups == null)
			return Collections.emptyList();

		ArrayList<String> vGroups = new ArrayList<String>(fUserInMem.fGroups.length);
		for (UserOdbMgr.UsrInMem vGroup : fUserInMem.fGroups) {
			vGroups.add(vGroup.getAccount());
		}

		return vGroups;
	}

	@Override
	public String[] getFlattenedGroups() {
		return fUserInMem.getFlattenedGroups();
	}

	@Override
	public Collection<String> getGrantedRoles() {
		if (fUserInMem.fGrantedRoles == null)
			return Collections.<String> emptyList();
		// Read-only view over the entry's array, so callers cannot change the roles held in
		// memory.
		return Collections.<String> unmodifiableCollection(Arrays.<String> asList(fUserInMem.fGrantedRoles));
	}

	@Override
	public Collection<String> getRefusedRoles() {
		if (fUserInMem.fRefusedRoles == null)
			return Collections.<String> emptyList();
		return Collections.<String> unmodifiableCollection(Arrays.<String> asList(fUserInMem.fRefusedRoles));
	}

	@Override
	public RolesSet overrideRoles(RolesSet pRoles) {
		return fUserInMem.overrideRoles(pRoles);
	}

	@Override
	public RolesSet getInheritedRoles() throws Exception {
		return fUserInMem.getInheritedRoles();
	}

	@Override
	public Long getTouchStamp() {
		ValueUserGroupAbstract<?> vValue = getValue();
		// The stamp of the stored value, unwrapped; null when the entry has no rid.
		return vValue != null ? vValue.getStamp().getPojo() : null;
	}

	/**
	 * Loads the record by rid on first call and caches its value; later calls, and the two typed
	 * getters below, reuse it.
	 */
	protected ValueUserGroupAbstract<?> getValue() {
		if (fUserInMem.fRid == null)
			return null;
		if (fValue == null) {
			fValue = (ValueUserGroupAbstract<?>) ((IRecordStruct) fUserMgr.fDbDriver.getThreadLocalDatabase().load(fUserInMem.fRid)).getValue();
		}
		return fValue;
	}

	protected ValueUser getValueUser() {
		if (fUserInMem.fRid == null)
			return null;
		if (fValue == null) {
			fValue = (ValueUserGroupAbstract<?>) ((IRecordStruct) fUserMgr.fDbDriver.getThreadLocalDatabase().load(fUserInMem.fRid)).getValue();
		}
		// The cast throws if the record is a group, so callers check getUserType first.
		return (ValueUser) fValue;
	}

	protected ValueGroup getValueGroup() {
		if (fUserInMem.fRid == null)
			return null;
		if (fValue == null) {
			fValue = (ValueUserGroupAbstract<?>) ((IRecordStruct) fUserMgr.fDbDriver.getThreadLocalDatabase().load(fUserInMem.fRid)).getValue();
		}
		return (ValueGroup) fValue;
	}

	/**
	 * Passing null as the value makes the next getter reload the record; the remembered password
	 * and the display name are cleared so neither survives a change.
	 */
	public void resetAfterChange(UserOdbMgr.UsrInMem pUsrInMem, ValueUserGroupAbstract<?> pValueUser) {
		fUserInMem = pUsrInMem;
		fValue = pValueUser;
		fPasswordChecked = null;
		fDisplayName = null;
	}

	@Override
	public void writeToJson(JsonSerializer pSerializer, Object... pOptions) throws Exception {
		// Empty groups and role lists are left out of the object; flattenedGroups is written only
		// when that option is true.
		pSerializer.startObject();
		writeBasePropertiesToJson(pSerializer, pOptions);
		List<String> vGroups = getGroups();
		if (vGroups.size() > 0) {
			pSerializer.key("groups");
			pSerializer.valArray(vGroups);
		}
		Collection<String> vGrantedRoles = getGrantedRoles();
		if (vGrantedRoles.size() > 0) {
			pSerializer.key("grantedRoles");
			pSerializer.valArray(vGrantedRoles);
		}
		Collection<String> vRefusedRoles = getRefusedRoles();
		if (vRefusedRoles.size() > 0) {
			pSerializer.key("refusedRoles");
			pSerializer.valArray(vRefusedRoles);
		}

		// Reads inherited roles straight from the entry and tolerates null, unlike the role
		// getters above.
		Set<String> vInheritedRoles = fUserInMem.getInheritedRoles();
		if (vInheritedRoles != null && vInheritedRoles.size() > 0) {
			pSerializer.key("inheritedRoles");
			pSerializer.valArray(vInheritedRoles);
		}

		if (Options.isTrue(pOptions, "flattenedGroups")) {
			pSerializer.key("flattenedGroups");
			pSerializer.valArray(getFlattenedGroups());
		}
		pSerializer.endObject();
	}

	@Override
	public ORID getRid(IUser pUser) {
		// The argument is ignored; the rid of this entry is always returned.
		return fUserInMem.fRid;
	}

	@Override
	public IUser getUser(ORID pRid) {
		// The same rid returns this object without a load. Otherwise the value is loaded, the user
		// is looked up by its account through the manager, and the loaded value is put in that
		// user's cache so it is not read twice. Checked errors from the lookup are rethrown
		// unchecked.
		if (pRid.equals(fUserInMem.fRid))
			return this;
		ValueUserGroupAbstract<?> vUserValue = fUserMgr.fDbDriver.getThreadLocalDatabase().loadValue(pRid);
		if (vUserValue == null)
			throw new ScException("Rid not found : " + pRid);
		UserOdb vUserOdb;
		try {
			vUserOdb = (UserOdb) fUserMgr.getUser(vUserValue.getAccount());
		} catch (Exception e) {
			throw TunneledException.wrap(e);
		}
		vUserOdb.fValue = vUserValue;
		return vUserOdb;
	}
}
