/*
 * Holds the server's services in a concurrent map keyed by code, and the user manager that user
 * lookups go through. A later declaration under the same code replaces the earlier one.
 * unloadServices goes over every declared service and publishes each failure instead of stopping.
 */
package eu.velvevo.core.universe;

import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.core.service.IService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The universe of the server: its services by code and its user manager.
 */
public class Universe implements IWUnivers {

  protected final Map<String, IService> fServices = new ConcurrentHashMap<>();

  protected IUserMgr fUserMgr;

  @Override
  public IService getService(String pCode) {
    return fServices.get(pCode);
  }

  @Override
  public void declareService(String pCode, IService pService) {
    fServices.put(pCode, pService);
  }

  @Override
  public IUserMgr getUserMgr() {
    return fUserMgr;
  }

  @Override
  public void wSetUserMgr(IUserMgr pUserMgr) {
    fUserMgr = pUserMgr;
  }

  @Override
  public IUser getUser(String pAccount) throws Exception {
    // Without a user manager no account resolves, so every lookup gives null.
    return fUserMgr != null ? fUserMgr.getUser(pAccount) : null;
  }

  /** Unloads every service. */
  public void unloadServices() {
    for (IService vSvc : fServices.values()) {
      try {
        vSvc.unloadService();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }
}
