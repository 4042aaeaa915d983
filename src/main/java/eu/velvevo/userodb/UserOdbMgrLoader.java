/*
 * Reads the user manager's SAX configuration. The root element reuses the universe's UserOdbMgr or
 * builds one over the named driver, applies the password-salt option and installs the manager in
 * the universe. defaultUser and forcedUser elements turn their attributes into property maps
 * registered on that manager. Any other element returns false.
 */
package eu.velvevo.userodb;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.orient.DbDriverProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Chargement de la configuration du gestionnaire d'utilisateurs OrientDB.
 */
public class UserOdbMgrLoader extends UniverseSubLoaderBase {
	/**
	 * Lists are split on runs of whitespace.
	 */
	protected Pattern fSplitList = Pattern.compile("\\s+");
	protected UserOdbMgr fCurrentUserMgr = null;

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes)
			throws Exception {
		if (isRootElt()) {
			String vOdbDriverName = pAttributes.getValue("orientDbDriver");

			IUserMgr vUserMger = fUniverse.getUserMgr();

			// A manager already set on the universe is reused, and the driver attribute is then
			// ignored.
			fCurrentUserMgr = vUserMger != null && vUserMger instanceof UserOdbMgr ? (UserOdbMgr) vUserMger
					: new UserOdbMgr(fUniverse, DbDriverProvider.getDbDriver(vOdbDriverName));
			String vEncrypt = pAttributes.getValue("encryptPasswordSalt");
			if (vEncrypt != null) {
				fCurrentUserMgr.setEncryptPasswordSalt(vEncrypt);
			}
			fUniverse.wSetUserMgr(fCurrentUserMgr);
		} else if (pLocalName == "defaultUser" || pLocalName == "forcedUser") {
			// Child elements rely on fCurrentUserMgr set by the root element, so they must come
			// after it.
			String vAccount = pAttributes.getValue("account");
			Map<String, Object> vProps = new HashMap<>();
			// Ajout des attributs sous condition de valorisation
			addString("userType", vProps, pAttributes);
			// Only attributes that are present become keys, so updateUser leaves the other stored
			// properties as they are. isDisabled is never added, so these users are saved live.
			addString("lastName", vProps, pAttributes);
			addString("firstName", vProps, pAttributes);
			addString("email", vProps, pAttributes);
			addString("password", vProps, pAttributes);
			addString("groupName", vProps, pAttributes);
			// Stored as a Boolean; updateUser compares its string form with "true".
			addBoolean("isSuperAdmin", vProps, pAttributes);
			// Group, granted and refused lists become fixed-size lists of names.
			addList("groups", vProps, pAttributes);
			addList("grantedRoles", vProps, pAttributes);
			addList("refusedRoles", vProps, pAttributes);

			// Affectation des propriétés utilisateur.
			if (pLocalName == "defaultUser") {
				fCurrentUserMgr.addDefaultUser(vAccount, vProps);
			} else {
				fCurrentUserMgr.addForcedUser(vAccount, vProps);
			}

		} else {
			return false;
		}

		return true;
	}

	protected void addString(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
		String vValue = pAttributes.getValue(pKey);
		if (vValue != null) {
			pProps.put(pKey, vValue);
		}
	}

	protected void addList(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
		String vValue = pAttributes.getValue(pKey);
		if (vValue != null && vValue.length() > 0) {
			// Example: "G1  G2" gives [G1, G2]; an empty attribute adds no key.
			pProps.put(pKey, Arrays.asList(fSplitList.split(vValue, 0)));
		}
	}

	protected void addBoolean(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
		String vValue = pAttributes.getValue(pKey);
		if (vValue != null) {
			// Any text other than "true", in any letter case, gives false.
			pProps.put(pKey, Boolean.parseBoolean(vValue));
		}
	}
}
