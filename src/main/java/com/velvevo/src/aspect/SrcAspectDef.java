/*
 * Holds an aspect class, a flag mask and a rights mask; isBijection and each can* getter tests one
 * bit of the flag mask.
 */
package com.velvevo.src.aspect;

/**
 * Plain aspect definition: an aspect class, flags and the rights it needs.
 */
public class SrcAspectDef<T> implements ISrcAspectDef<T> {

  /**
   * Flags are distinct powers of two combined with |: BIJECTION | INSTANTIATE_CONTENT is 3, and
   * canInstantiateSrcNode then tests 3 & 4 = 0, giving false.
   */
  public static final int BIJECTION = 1;
  public static final int INSTANTIATE_CONTENT = 2;
  public static final int INSTANTIATE_NODE = 4;
  public static final int READ_CONTENT = 8;
  public static final int READ_PROPERTIES = 16;
  public static final int READ_META = 32;
  public static final int WRITE_CONTENT = 64;

  protected final Class<T> fAspectClass;
  protected final int fFlags;
  protected final int fRights;

  /**
   * No flags and no rights, so every boolean getter gives false and rightsToCheck gives 0.
   */
  public SrcAspectDef(Class<T> pAspectClass) {
    this(pAspectClass, 0, 0);
  }

  public SrcAspectDef(Class<T> pAspectClass, int pFlags, int pRights) {
    fAspectClass = pAspectClass;
    fFlags = pFlags;
    fRights = pRights;
  }

  public Class<T> getAspectClass() {
    return fAspectClass;
  }

  public boolean isBijection() {
    return (fFlags & BIJECTION) != 0;
  }

  public boolean canInstantiateSrcContent() {
    return (fFlags & INSTANTIATE_CONTENT) != 0;
  }

  public boolean canInstantiateSrcNode() {
    return (fFlags & INSTANTIATE_NODE) != 0;
  }

  public boolean canReadContent() {
    return (fFlags & READ_CONTENT) != 0;
  }

  public boolean canReadProperties() {
    return (fFlags & READ_PROPERTIES) != 0;
  }

  public boolean canReadMeta() {
    return (fFlags & READ_META) != 0;
  }

  public boolean canWriteContent() {
    return (fFlags & WRITE_CONTENT) != 0;
  }

  /**
   * Returned as given to the constructor; nothing here checks it against the flags.
   */
  public int rightsToCheck() {
    return fRights;
  }
}
