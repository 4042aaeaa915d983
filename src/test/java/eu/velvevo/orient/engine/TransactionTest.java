package eu.velvevo.orient.engine;

import static org.junit.Assert.*;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.common.exception.OException;
import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.TempDb;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;

import org.junit.Test;

/**
 * Nested transactions and the replay of transaction tasks when a commit meets a concurrent update.
 */
public class TransactionTest extends TempDb {

  /** Adds pDelta to the long stored in pRid, through pDb. */
  static void add(IDatabase pDb, ORID pRid, long pDelta) {
    pDb.getLevel1Cache().clear();
    IRecordStruct<IValue<?>> vRec = pDb.load(pRid);
    vRec.setValue(new ValueLong((Long) vRec.getValue().getPojo() + pDelta));
    pDb.save(vRec);
  }

  /**
   * Task that adds 1 to the record, reloaded from its second run on. With pConcurrent, another handle adds 100
   * between the load and the save, which makes each run conflict.
   */
  static class Increment extends OptimisticUpdateAbstract<Void> {
    ORID fRid;
    int fRuns;
    IDatabase fConcurrent;

    Increment(IDatabase pDb, ORID pRid, IDatabase pConcurrent) {
      super(pDb);
      fRid = pRid;
      fConcurrent = pConcurrent;
    }

    protected Void execute() {
      if (fRuns++ > 0) {
        fDb.getLevel1Cache().clear();
      }
      IRecordStruct<IValue<?>> vRec = fDb.load(fRid);
      if (fConcurrent != null) {
        add(fConcurrent, fRid, 100);
      }
      vRec.setValue(new ValueLong((Long) vRec.getValue().getPojo() + 1));
      fDb.save(vRec);
      return null;
    }
  }

  static long value(IDatabase pDb, ORID pRid) {
    pDb.getLevel1Cache().clear();
    return pDb.<ValueLong>loadValue(pRid).getPojo();
  }

  @Test
  public void testRetryReplaysTasks() throws Exception {
    DbDriver vDriver = driver();
    IDatabase vDb = vDriver.acquireDatabase(), vOther = vDriver.acquireDatabase();
    ORID vRid = save(vDb, new ValueLong(0L));
    vDb.begin();
    Increment vTask = new Increment(vDb, vRid, null);
    vTask.call();
    add(vOther, vRid, 100);
    vDb.commit();
    assertEquals(2, vTask.fRuns);
    assertFalse(vDb.isInTransaction());
    assertEquals(101L, value(vOther, vRid));
    vDb.close();
    vOther.close();
  }

  @Test
  public void testNestedBeginCommitRollback() {
    DbDriver vDriver = driver();
    IDatabase vDb = vDriver.acquireDatabase(), vOther = vDriver.acquireDatabase();
    ORID vRid = save(vDb, new ValueLong(0L));
    vDb.begin();
    vDb.begin();
    add(vDb, vRid, 1);
    vDb.commit();
    // only the outermost commit writes
    assertTrue(vDb.isInTransaction());
    assertEquals(0L, value(vOther, vRid));
    vDb.commit();
    assertFalse(vDb.isInTransaction());
    assertEquals(1L, value(vOther, vRid));

    // a rollback at any depth drops the whole transaction; a commit then has no begin
    vDb.begin();
    vDb.begin();
    add(vDb, vRid, 5);
    vDb.rollback();
    assertFalse(vDb.isInTransaction());
    try {
      vDb.commit();
      fail("commit after rollback");
    } catch (OException e) {
    }
    try {
      vDb.addTransactionTask(() -> null);
      fail("task outside a transaction");
    } catch (OException e) {
    }
    vDb.begin();
    add(vDb, vRid, 2);
    vDb.commit();
    assertEquals(3L, value(vOther, vRid));
    vDb.close();
    vOther.close();
  }

  @Test
  public void testConflicts() throws Exception {
    DbDriver vDriver = driver();
    IDatabase vDb = vDriver.acquireDatabase(), vOther = vDriver.acquireDatabase();
    ORID vRid = save(vDb, new ValueLong(0L));
    // without a task the conflict reaches the caller
    vDb.begin();
    add(vDb, vRid, 1);
    add(vOther, vRid, 100);
    try {
      vDb.commit();
      fail("conflict");
    } catch (ONeedRetryException e) {
    }
    assertFalse(vDb.isInTransaction());
    assertEquals(100L, value(vOther, vRid));

    // outside a transaction the task itself is run again
    value(vDb, vRid);
    add(vOther, vRid, 100);
    Increment vTask = new Increment(vDb, vRid, null);
    vTask.call();
    assertEquals(2, vTask.fRuns);
    assertEquals(201L, value(vOther, vRid));

    // a conflict on every run: 10 replays, then the conflict reaches the caller
    vDb.begin();
    vTask = new Increment(vDb, vRid, vOther);
    vTask.call();
    try {
      vDb.commit();
      fail("too many tries");
    } catch (ONeedRetryException e) {
    }
    assertEquals(11, vTask.fRuns);
    assertFalse(vDb.isInTransaction());
    assertEquals(1301L, value(vOther, vRid));
    vDb.close();
    vOther.close();
  }
}
