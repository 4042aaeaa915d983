package eu.velvevo.core.service;

import com.velvevo.m.co.univers.IWUnivers;

/**
 * Base of the services: keeps the universe and the code it is declared under.
 */
public abstract class SvcBase implements IService {

  protected IWUnivers fUniverse;

  protected String fCode;

  @Override
  public void declareInUniverse(IWUnivers pUniverse, String pCode) throws Exception {
    fUniverse = pUniverse;
    fCode = pCode;
    pUniverse.declareService(pCode, this);
  }

  @Override
  public IWUnivers getUniverse() {
    return fUniverse;
  }

  @Override
  public void unloadService() throws Exception {
  }
}
