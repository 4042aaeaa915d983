package eu.velvevo.core.agt;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Provider of the agents of a source tree.
 */
public interface IAgtProvider {

  public static final ISrcAspectDef<IAgtProvider> AGTPROVIDER_ASPECT_TYPE = new SrcAspectDef<>(IAgtProvider.class);
}
