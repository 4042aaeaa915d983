package eu.velvevo.commons.util.xml;

/**
 * Loader that builds an object from the XML it was given.
 */
public interface IObjectLoader<T> {

  /** The object built, null if none. */
  T getLoadedObject();
}
