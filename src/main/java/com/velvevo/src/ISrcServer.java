/*
 * Declares lookup of a content by uri; its aspect key is flagged as bound to this very source and
 * able to instantiate contents.
 */
package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Server of contents addressed by uri.
 */
public interface ISrcServer extends ISrcAspectable {

  public static final ISrcAspectDef<ISrcServer> TYPE = new SrcAspectDef<>(ISrcServer.class, SrcAspectDef.BIJECTION | SrcAspectDef.INSTANTIATE_CONTENT, 0);

  public ISrcContent findContentByUri(String pUri) throws Exception;
}
