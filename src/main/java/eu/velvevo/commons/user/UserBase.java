package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.JsonSerializer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Base of the users: display name, JSON of the common properties, password digests.
 */
public abstract class UserBase implements IUser {

  /** Pause (ms) after a wrong password, to slow down guessing; 0 for none. */
  public static long sTimeSleepWhenCheckingPasswordFailed = 1000;

  /** Cached display name, null to rebuild it. */
  protected String fDisplayName;

  /** Display name: "firstName lastName", or the account when both are empty. */
  public String getName() {
    if (fDisplayName == null) {
      String vFirst = getFirstName(), vLast = getLastName();
      String vName = ((vFirst != null ? vFirst : "") + " " + (vLast != null ? vLast : "")).trim();
      fDisplayName = vName.length() > 0 ? vName : getAccount();
    }
    return fDisplayName;
  }

  /** Writes the members common to all users (to be called between startObject and endObject). */
  protected void writeBasePropertiesToJson(JsonSerializer pSerializer, Object... pOptions) throws Exception {
    pSerializer.key("account").valString(getAccount());
    pSerializer.key("userType").valString(getUserType().name());
    pSerializer.key("name").valString(getName());
    String vVal = getFirstName();
    if (vVal != null) pSerializer.key("firstName").valString(vVal);
    vVal = getLastName();
    if (vVal != null) pSerializer.key("lastName").valString(vVal);
    vVal = getEmail();
    if (vVal != null) pSerializer.key("email").valString(vVal);
    if (isSuperAdmin()) pSerializer.key("isSuperAdmin").valBoolean(true);
    if (isDisabled()) pSerializer.key("isDisabled").valBoolean(true);
    if (isAnonymous()) pSerializer.key("isAnonymous").valBoolean(true);
  }

  public static byte[] digestPassword(String pPassword) throws Exception {
    return digestPassword(null, pPassword, 0, null);
  }

  /** SHA-256 of the password, preceded by the account if not null and followed by pDt if not 0 and by pSalt if not null. */
  public static byte[] digestPassword(String pAccount, String pPassword, long pDt, byte[] pSalt) throws Exception {
    MessageDigest vMd = MessageDigest.getInstance("SHA-256");
    if (pAccount != null) {
      vMd.update(pAccount.getBytes(StandardCharsets.UTF_8));
      vMd.update((byte) 0);
    }
    vMd.update(pPassword.getBytes(StandardCharsets.UTF_8));
    if (pDt != 0) vMd.update(("\0" + pDt).getBytes(StandardCharsets.UTF_8));
    if (pSalt != null) vMd.update(pSalt);
    return vMd.digest();
  }
}
