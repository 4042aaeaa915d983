package eu.velvevo.core.service;

import com.velvevo.m.co.univers.IWUnivers;

/**
 * A service of the universe, declared under a code; it creates the dialogs that use it.
 */
public interface IService {

  void declareInUniverse(IWUnivers pUniverse, String pCode) throws Exception;

  IWUnivers getUniverse();

  ISvcDialog newDialog();

  /** Frees what the service holds, when the universe stops. */
  void unloadService() throws Exception;
}
