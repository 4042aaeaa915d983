package eu.velvevo.commons.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the permissions by name.
 */
public class PermissionMgr {

  public static final PermissionMgr GLOBAL = new PermissionMgr();

  protected final Map<String, IPermission> fPermissions = new HashMap<>();

  /** The permission pName, created under pParent if not yet registered. */
  public synchronized IPermission getOrCreate(String pName, IPermission pParent) {
    return fPermissions.computeIfAbsent(pName, pKey -> new Permission(pKey, pParent));
  }

  /** A registered permission. */
  protected static class Permission implements IPermission {
    protected final String fName;
    protected final IPermission fParent;

    protected Permission(String pName, IPermission pParent) {
      fName = pName;
      fParent = pParent;
    }

    @Override
    public IPermission getParent() {
      return fParent;
    }

    @Override
    public String toString() {
      return fName;
    }
  }
}
