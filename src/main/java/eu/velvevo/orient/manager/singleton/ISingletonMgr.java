package eu.velvevo.orient.manager.singleton;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.manager.IDbManager;

/**
 * Manager of one record per storage, created on first use.
 */
public interface ISingletonMgr extends IDbManager {

  ORID getSingletonRid();
}
