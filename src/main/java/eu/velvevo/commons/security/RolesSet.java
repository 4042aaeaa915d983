package eu.velvevo.commons.security;

import java.util.HashSet;

/**
 * Set of role names of a user.
 */
public class RolesSet extends HashSet<String> {
}
