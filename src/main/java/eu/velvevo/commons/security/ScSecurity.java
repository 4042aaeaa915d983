package eu.velvevo.commons.security;

/**
 * Global security settings.
 */
public class ScSecurity {

  /** When true, permissions are checked against the roles; when false, every user is granted. */
  public static boolean sEnhancedSecurity = false;

  public static boolean isEnhancedSecurity() {
    return sEnhancedSecurity;
  }
}
