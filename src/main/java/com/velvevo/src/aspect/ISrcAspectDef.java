package com.velvevo.src.aspect;

/**
 * Definition (key) of an aspect of a source, compared by identity. It tells wrappers and links
 * whether they may take the aspect from the object they wrap, and which rights it needs.
 */
public interface ISrcAspectDef<T> {

  /** Class of the objects returned for this aspect. */
  public Class<T> getAspectClass();

  /** The aspect is bound to this very source (identity, id...) and is never borrowed from a wrapped one. */
  public boolean isBijection();

  public boolean canInstantiateSrcContent();

  public boolean canInstantiateSrcNode();

  public boolean canReadContent();

  public boolean canReadProperties();

  public boolean canReadMeta();

  public boolean canWriteContent();

  /** Rights mask (see SrcFeatureRights) that the aspect needs; 0 for none. */
  public int rightsToCheck();
}
