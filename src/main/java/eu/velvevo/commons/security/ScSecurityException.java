package eu.velvevo.commons.security;

/**
 * Access refused: the rights asked (mask) are not granted.
 */
public class ScSecurityException extends SecurityException {

  public ScSecurityException() {
    super("Access denied");
  }

  public ScSecurityException(int pRights) {
    super("Access denied, rights needed: " + pRights);
  }
}
