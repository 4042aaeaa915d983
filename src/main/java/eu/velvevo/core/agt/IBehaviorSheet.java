package eu.velvevo.core.agt;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;

/**
 * Behaviour sheet built from a source; obtained as a cached object of the source.
 */
public interface IBehaviorSheet {

  public static final ISrcAspectDef<ICachedObjectAspect> BS_ASPECT_TYPE = new SrcAspectDef<>(ICachedObjectAspect.class, SrcAspectDef.READ_CONTENT, 1);
}
