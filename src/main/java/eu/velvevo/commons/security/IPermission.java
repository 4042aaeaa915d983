package eu.velvevo.commons.security;

/**
 * A named permission; it falls under its parent (null for a root).
 */
public interface IPermission {

  IPermission getParent();
}
