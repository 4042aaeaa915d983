package com.velvevo.src.feature.rights;

import com.velvevo.src.ISrcContent;

/**
 * Rights of a source. Bits: 1 read, 2 list children, 4 write, 8 remove, 0x20 create file, 0x40
 * create folder; 511 grants all. A source without IAccessRightsAspect grants all.
 */
public class SrcFeatureRights {

  public static final int ALL_RIGHTS = 511;

  /** True if every bit of pRights is granted on pSrc. */
  public static boolean isAllowed(ISrcContent pSrc, int pRights) throws Exception {
    return (getAllowedRights(pSrc) & pRights) == pRights;
  }

  public static int getAllowedRights(ISrcContent pSrc) throws Exception {
    IAccessRightsAspect vRights = pSrc.getAspect(IAccessRightsAspect.TYPE);
    return vRights != null ? vRights.getRights() : ALL_RIGHTS;
  }
}
