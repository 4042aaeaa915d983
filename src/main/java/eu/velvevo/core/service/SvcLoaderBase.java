package eu.velvevo.core.service;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;

import eu.velvevo.core.universe.UniverseSubLoaderBase;

/**
 * Base of the loaders of a service declaration.
 */
public abstract class SvcLoaderBase extends UniverseSubLoaderBase {

  protected IService fCurrentService;

  protected IWUnivers fUnivers;

  @Override
  public void initLoader(IWUnivers pUniverse, ISrcNode pDocSource) {
    super.initLoader(pUniverse, pDocSource);
    fUnivers = pUniverse;
  }
}
