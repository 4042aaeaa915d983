package eu.velvevo.orient.engine;

import com.orientechnologies.common.log.OLogManager;
import com.orientechnologies.orient.core.engine.local.OEngineLocal;
import com.orientechnologies.orient.core.exception.ODatabaseException;
import com.orientechnologies.orient.core.storage.OStorage;

import java.util.Map;

/**
 * Replaces the Orient "local" engine so that local URLs give a {@link StorageLocalSc}, already open if it exists.
 */
public class EngineLocalSc extends OEngineLocal {

  @Override
  public OStorage createStorage(String pUrl, Map<String, String> pConfiguration) {
    try {
      StorageLocalSc vStorage = new StorageLocalSc(pUrl, pUrl, getMode(pConfiguration));
      // DbDriver reads the stored db version before opening any database, so an existing storage
      // is opened here; DbDriver.close() releases this use.
      if (vStorage.exists()) {
        vStorage.open(null, null, null);
      }
      return vStorage;
    } catch (Throwable t) {
      OLogManager.instance().error(this, "Error on opening database: " + pUrl, t, ODatabaseException.class);
    }
    return null;
  }
}
