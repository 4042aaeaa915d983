package eu.velvevo.orient.init;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.orient.IDbDriver;

/**
 * Base of the loaders of a manager of a database driver (set by DbDriverLoader).
 */
public abstract class ManagerLoader extends FragmentSaxHandlerBase {

  protected IDbDriver fDbDriver;
}
