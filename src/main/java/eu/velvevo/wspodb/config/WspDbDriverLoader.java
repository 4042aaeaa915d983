package eu.velvevo.wspodb.config;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.db.ODatabase;

import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.orient.init.DbDriverLoader;
import eu.velvevo.orient.manager.blob.BlobStMgr;
import eu.velvevo.orient.manager.counter.CounterMgr;
import eu.velvevo.orient.manager.index.IndexMonoRidStMgr;
import eu.velvevo.orient.manager.transacnumber.TransacNumberStMgr;
import eu.velvevo.wspodb.manager.reposprops.ReposPropertiesMgr;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;
import eu.velvevo.wspodb.wsp.histo.HistoDbListener;
import eu.velvevo.wspodb.wsp.vers.VersionDbListener;

/**
 * Chargeur du dbDriver spécifique aux Wsp.
 *
 * <p>Ce chargeur ajoute simplement les spécificités propres aux Wsp en plus de la configuration du
 * {@link DbDriverLoader} de base.
 *
 * <p>Ce chargeur enregistre les types nécessaires spécifiques au Wsp puis il ajoute trois listeners
 * sur la base et enfin, il ajoute 6 Managers.
 */
public class WspDbDriverLoader extends DbDriverLoader {
  /** Listener par défaut créé dans les bases Wsp. */
  protected static class DefautDbListener implements IDbLifeCycleListener {

    /** Lors de la création de la base, ajoute le cluster <b>roots</b> si besoin. */
    @Override
    public void onCreate(ODatabase pDatabase) {
      // The cluster is added only when its id is negative, that is missing, so a repeated onCreate
      // never adds a second 'roots' cluster.
      if (pDatabase.getClusterIdByName("roots") < 0) pDatabase.addPhysicalCluster("roots", "roots", 3000);
    }

    @Override
    public void onDelete(ODatabase pDatabase) {
      // On ne fait rien
    }
  }

  /**
   * Factory du driver.
   *
   * <p>Voir la méthode du parent {@link #createDbDriver(String, String)}
   *
   * @param pName nom du driver à créer
   * @param pDbUrl url de la base de donnée ciblée
   * @return le dbDriver crée et dument initialisé
   */
  public static DbDriver createWspDbDriver(String pName, String pDbUrl) {
    // OGlobalConfiguration is shared by the whole OrientDB engine, so these transaction settings
    // (synchronous commit, transaction log, synchronous log writes) apply to every database in the
    // process, not only to this driver. They are set before the driver is built.
    OGlobalConfiguration.TX_COMMIT_SYNCH.setValue(true);
    OGlobalConfiguration.TX_USE_LOG.setValue(true);
    OGlobalConfiguration.TX_LOG_SYNCH.setValue(true);

    // WspOdbTypes.init() runs right after, so every struct type exists before listeners and
    // managers are attached.
    DbDriver vDbDriver = new DbDriver(pName, pDbUrl);

    // on initialise les types, les structures, les valeurs...
    WspOdbTypes.init();

    // on ajoute les listeners spécifiques
    vDbDriver.registerDbLifeCycleListener(new DefautDbListener());
    vDbDriver.registerDbLifeCycleListener(new HistoDbListener());
    vDbDriver.registerDbLifeCycleListener(new VersionDbListener());

    // on ajoute les différents managers présents dans la base
    vDbDriver.addManager(new BlobStMgr(vDbDriver));
    vDbDriver.addManager(new ScIdFactoryMgr(vDbDriver));
    vDbDriver.addManager(new IndexMonoRidStMgr<>("ScIdIndex", vDbDriver));
    vDbDriver.addManager(new TransacNumberStMgr("touchStampFactory", vDbDriver));
    vDbDriver.addManager(new CounterMgr("synchServerIdFactory", vDbDriver).setOffsetBySeries(1));
    vDbDriver.addManager(new ReposPropertiesMgr(vDbDriver));

    return vDbDriver;
  }

  /**
   * Routes the inherited loader path through createWspDbDriver so both entry points build the same
   * Wsp driver, with the same settings, types, listeners and managers.
   */
  @Override
  protected DbDriver createDbDriver(String pName, String pDbUrl) {
    return createWspDbDriver(pName, pDbUrl);
  }
}
