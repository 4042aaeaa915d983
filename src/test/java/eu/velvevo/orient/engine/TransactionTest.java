package eu.velvevo.orient.engine;

import static org.junit.Assert.*;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.common.exception.OException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.tx.OTransaction;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.TempDb;
import eu.velvevo.orient.manager.blob.BlobStMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;

import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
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

  IDatabase fDb, fOther;
  ORID fRid;

  /** Two handles on the test database and a record holding 0. */
  @Before
  public void open() {
    DbDriver vDriver = driver();
    fDb = vDriver.acquireDatabase();
    fOther = vDriver.acquireDatabase();
    fRid = save(fDb, new ValueLong(0L));
  }

  @After
  public void close() {
    fDb.close();
    fOther.close();
  }

  @Test
  public void testRetryReplaysTasks() throws Exception {
    fDb.begin();
    Increment vTask = new Increment(fDb, fRid, null);
    vTask.call();
    add(fOther, fRid, 100);
    fDb.commit();
    assertEquals(2, vTask.fRuns);
    assertFalse(fDb.isInTransaction());
    assertEquals(101L, value(fOther, fRid));
  }

  @Test
  public void testNestedBeginCommitRollback() {
    fDb.begin();
    fDb.begin();
    add(fDb, fRid, 1);
    fDb.commit();
    // only the outermost commit writes
    assertTrue(fDb.isInTransaction());
    assertEquals(0L, value(fOther, fRid));
    fDb.commit();
    assertFalse(fDb.isInTransaction());
    assertEquals(1L, value(fOther, fRid));

    // a rollback at any depth drops the whole transaction; a commit then has no begin
    fDb.begin();
    fDb.begin();
    add(fDb, fRid, 5);
    fDb.rollback();
    assertFalse(fDb.isInTransaction());
    try {
      fDb.commit();
      fail("commit after rollback");
    } catch (OException e) {
    }
    try {
      fDb.addTransactionTask(() -> null);
      fail("task outside a transaction");
    } catch (OException e) {
    }
    fDb.begin();
    add(fDb, fRid, 2);
    fDb.commit();
    assertEquals(3L, value(fOther, fRid));
  }

  @Test
  public void testConflicts() throws Exception {
    // without a task the conflict reaches the caller
    fDb.begin();
    add(fDb, fRid, 1);
    add(fOther, fRid, 100);
    try {
      fDb.commit();
      fail("conflict");
    } catch (ONeedRetryException e) {
    }
    assertFalse(fDb.isInTransaction());
    assertEquals(100L, value(fOther, fRid));

    // outside a transaction the task itself is run again
    value(fDb, fRid);
    add(fOther, fRid, 100);
    Increment vTask = new Increment(fDb, fRid, null);
    vTask.call();
    assertEquals(2, vTask.fRuns);
    assertEquals(201L, value(fOther, fRid));

    // a conflict on every run: 10 replays, then the conflict reaches the caller
    fDb.begin();
    vTask = new Increment(fDb, fRid, fOther);
    vTask.call();
    try {
      fDb.commit();
      fail("too many tries");
    } catch (ONeedRetryException e) {
    }
    assertEquals(11, vTask.fRuns);
    assertFalse(fDb.isInTransaction());
    assertEquals(1301L, value(fOther, fRid));
  }

  /** A save that fails after its callbacks opened the automatic transaction commits nothing of it. */
  @Test
  public void testFailedSaveRollsBackAutomaticTransaction() throws Exception {
    BlobStMgr vMgr = new BlobStMgr(fDb.getStorage().getDriver());
    fDb.getStorage().getDriver().addManager(vMgr);
    IRecordStruct<IValue<?>> vRec = fDb.newRecord("default");
    ValueBlob vBlob = new ValueBlob(vRec) {
      public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
        super.onPersist(pStep, pRecord, pRemovedValue);
        if (pStep.isBeforeSave()) throw new IllegalStateException("refused");
      }
    };
    try (OutputStream vOut = vBlob.asOutputStream(false, true)) {
      vOut.write(1);
    }
    vRec.setValue(vBlob);
    try {
      fDb.save(vRec);
      fail("refused");
    } catch (IllegalStateException e) {
    }
    assertFalse(fDb.isInTransaction());
    assertTrue(vMgr.getCommitedMap().isEmpty());
  }

  /** Tasks added by hand do not register again when replayed; they are replayed on each retry all the same. */
  @Test
  public void testRetryReplaysTasksNotRegisteredAgain() throws Exception {
    Increment vTask = new Increment(fDb, fRid, fOther);
    Callable<Void> vCall = () -> {
      if (vTask.fRuns == 3) vTask.fConcurrent = null;
      return vTask.execute();
    };
    fDb.begin();
    fDb.addTransactionTask(vCall);
    vCall.call();
    fDb.commit();
    assertEquals(4, vTask.fRuns);
    assertEquals(301L, value(fOther, fRid));
  }

  /** A commit that a storage listener makes fail is rolled back and leaves no entry in the transaction log. */
  @Test
  public void testFailedCommitLeavesNoLogEntries() {
    fDb.getStorage().getDriver().registerStorageTxListener(new IStorageTxListener() {
      public void onStartStorageCommit(OTransaction pTx) {
      }

      public void onEndStorageCommit(OTransaction pTx) {
        throw new IllegalStateException("refused");
      }
    });
    fDb.begin();
    add(fDb, fRid, 1);
    try {
      fDb.commit();
      fail("refused");
    } catch (IllegalStateException e) {
    }
    assertEquals(0, ((StorageLocalSc) fDb.getStorage()).getTxManager().getTxSegment().getFile().getFilledUpTo());
  }
}
