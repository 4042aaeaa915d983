/*
 * Exercises DbDriver on the temporary database of TempDb: pooled and thread-bound handles, storage
 * properties, the stored version and the migrations run when the database loads. Each call to
 * driver() closes the earlier drivers and reopens the same folder, which is how a test checks what
 * survives a reopen. Step and Listener write to the shared static sLog, so an expected log gives
 * the order in which migrations and listener callbacks ran.
 */
package eu.velvevo.orient.engine;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.*;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * DbDriver: pooled and thread-bound handles, storage properties, database version and migrations.
 */
public class DbDriverTest extends TempDb {
  /**
   * Static so that tasks created by the driver from their class, and the listener, all write to
   * one list; only testVersionAndMigrations reads it.
   */
  static List<String> sLog = new ArrayList<>();

  /** Logs its trigger and the stored version it runs on. */
  public static class Step implements IDbMigrationTask {
    public void executeDbMigration(IDatabase pDb, IDbMigrationDef pDef) {
      // An entry such as "2@2" is a migration with trigger 2 run while the stored version was 2.
      sLog.add(pDef.getDbVersionTrigger() + "@" + pDb.getStorage().getProperty("dbVersion"));
    }
  }

  public static class Failing implements IDbMigrationTask {
    public void executeDbMigration(IDatabase pDb, IDbMigrationDef pDef) throws Exception {
      // Its message reaches sLog through Listener.onMigrationFailed.
      throw new Exception("boom");
    }
  }

  static class Listener implements IDbMigrationListener {
    /**
     * A successful migration therefore logs "start" followed by the Step line; onMigrationEnd adds
     * nothing.
     */
    public void onMigrationStart(IDatabase pDb, IDbMigrationDef pDef, IDbMigrationTask pTask) {
      sLog.add("start");
    }

    public void onMigrationEnd(IDatabase pDb, IDbMigrationDef pDef, IDbMigrationTask pTask) {
    }

    public void onMigrationFailed(IDatabase pDb, IDbMigrationDef pDef, IDbMigrationTask pTask, Exception pException) {
      sLog.add(pException.getMessage());
    }
  }

  static IDbMigrationDef migration(int pTrigger, Class<?> pTask) {
    return new IDbMigrationDef() {
      public int getDbVersionTrigger() {
        return pTrigger;
      }

      public Class<?> getTask() {
        return pTask;
      }
    };
  }

  @Test
  public void testHandlesAndPropertiesSurviveReopen() {
    DbDriver vDriver = driver();
    IDatabase vDb = vDriver.acquireDatabase();
    ORID vRid = save(vDb, new ValueLong(42L));
    vDb.getStorage().setProperty("k", "v1");
    // Reading "v2" after the reopen shows that the handle and the driver share one storage.
    vDriver.getStorage().setProperty("k", "v2");
    vDb.close();
    // The closed handle went back to the pool and is handed out again.
    assertSame(vDb, vDriver.acquireDatabase());
    vDb.close();

    vDriver = driver();
    vDb = vDriver.acquireDatabase();
    assertEquals(42L, vDb.<ValueLong>loadValue(vRid).getPojo().longValue());
    assertEquals("v2", vDriver.getStorage().getProperty("k"));
    assertNull(vDriver.getStorage().getProperty("none"));
    // A database made without a target version is at version 0.
    assertEquals(0, vDriver.getCurrentDbVersion());
    vDb.close();
  }

  @Test
  public void testPoolAndThreadLocal() {
    DbDriver vDriver = driver();
    IDatabase vA = vDriver.acquireDatabase(), vB = vDriver.acquireDatabase();
    assertNotSame(vA, vB);
    vB.close();
    vA.close();
    // last in, first out
    assertSame(vA, vDriver.acquireDatabase());
    assertSame(vB, vDriver.acquireDatabase());
    vA.close();
    vB.close();

    assertNull(vDriver.getThreadLocalDatabase());
    IDatabase vTl = vDriver.openThreadLocalDatabase();
    assertSame(vTl, vDriver.getThreadLocalDatabase());
    // close() on a thread-bound handle keeps it bound and out of the pool
    vTl.close();
    assertSame(vTl, vDriver.getThreadLocalDatabase());
    IDatabase vOther = vDriver.acquireDatabase();
    assertNotSame(vTl, vOther);
    vOther.close();
    vDriver.closeThreadLocalDatabase();
    assertNull(vDriver.getThreadLocalDatabase());
    // Once unbound, the thread handle goes back to the pool and is the next one acquired.
    assertSame(vTl, vDriver.acquireDatabase());
  }

  @Test
  public void testVersionAndMigrations() {
    DbDriver vDriver = driver().setTargetDbVersion(2);
    vDriver.addMigration(migration(0, Step.class));
    vDriver.acquireDatabase().close();
    // a new database is stamped with the target, no migration runs
    assertEquals(2, vDriver.getCurrentDbVersion());
    assertEquals(asList(), sLog);
    try {
      // The target can no longer change once the database is loaded.
      vDriver.setTargetDbVersion(3);
      fail("set after load");
    } catch (ScException e) {
    }

    vDriver = driver().setTargetDbVersion(4);
    vDriver.addMigration(migration(3, Step.class));
    vDriver.addMigration(migration(2, Step.class));
    vDriver.addMigration(migration(2, Step.class));
    vDriver.registerDbMigrationListener(new Listener());
    vDriver.acquireDatabase().close();
    // From stored version 2, both trigger-2 migrations run in the order added, then the trigger-3
    // one once the version is 3, though it was added first; the version ends at the target 4.
    assertEquals(asList("start", "2@2", "start", "2@2", "start", "3@3"), sLog);
    assertEquals(4, vDriver.getCurrentDbVersion());

    sLog.clear();
    vDriver = driver().setTargetDbVersion(6);
    vDriver.addMigration(migration(5, Failing.class));
    vDriver.registerDbMigrationListener(new Listener());
    try {
      vDriver.acquireDatabase();
      fail("failing migration");
    } catch (RuntimeException e) {
    }
    assertEquals(asList("start", "boom"), sLog);
    // the next acquire runs the failed migration again, and fails again
    try {
      vDriver.acquireDatabase();
      fail("failing migration, again");
    } catch (RuntimeException e) {
    }
    assertEquals(asList("start", "boom", "start", "boom"), sLog);
    // After the failure the stored version stays at 5, the one reached before the failing
    // migration.
    assertEquals(5, driver().setTargetDbVersion(5).getCurrentDbVersion());

    // a stored version above the target is refused, at each acquire
    vDriver = driver().setTargetDbVersion(4);
    // The database now stores 5, above the target 4.
    for (int i = 0; i < 2; i++) {
      try {
        vDriver.acquireDatabase();
        fail("older target");
      } catch (ScException e) {
      }
    }
    try {
      // A target of 0 is refused as soon as it is set.
      driver().setTargetDbVersion(0);
      fail("version 0");
    } catch (ScException e) {
    }
  }
}
