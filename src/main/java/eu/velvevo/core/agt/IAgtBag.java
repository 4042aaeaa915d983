package eu.velvevo.core.agt;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;

/**
 * Bag of agents built from a source; obtained as a cached object of the source.
 */
public interface IAgtBag {

  public static final ISrcAspectDef<ICachedObjectAspect> AGTBAG_ASPECT_TYPE = new SrcAspectDef<>(ICachedObjectAspect.class, SrcAspectDef.READ_CONTENT, 1);
}
