package eu.velvevo.commons.security;

/**
 * Root permissions, under which the others are registered.
 */
public interface PermRegRoot {

  public static final IPermission READ = PermissionMgr.GLOBAL.getOrCreate("Read", null);
}
