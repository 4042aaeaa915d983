package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.save.HStreamHandler;

import eu.velvevo.wsp.objecttype.IItemType;

/**
 * Identification of the type of an item.
 */
public class HTreatIdentif {

  /**
   * @param pUri uri of the item or of one of its resources
   * @param pStreamHandler content of the item, null if none
   * @return the first item type of the workspace whose uri pattern matches the uri of the item, null if none.
   */
  public static IItemType findItemType(IHWorkspace pWsp, String pUri, Object pOptions, HStreamHandler pStreamHandler) {
    String vItemUri = WspSrcUtil.getItemUri(pUri);
    if (vItemUri != null)
      for (IItemType vType : pWsp.hGetItemTypes())
        if (((IItemType.IItemTypeInternal) vType).hGetUriPattern().matcher(vItemUri).matches())
          return vType;
    return null;
  }
}
