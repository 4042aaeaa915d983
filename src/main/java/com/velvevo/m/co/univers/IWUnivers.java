package com.velvevo.m.co.univers;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.core.service.IService;

/**
 * The universe: the services declared by their code and the user manager.
 */
public interface IWUnivers {

  /** The service declared under pCode, or null. */
  IService getService(String pCode);

  /** Declares pService under pCode, replacing any service of the same code. */
  void declareService(String pCode, IService pService);

  IUserMgr getUserMgr();

  void wSetUserMgr(IUserMgr pUserMgr);

  /** The user of the account, null if unknown or if no user manager is set. */
  IUser getUser(String pAccount) throws Exception;
}
