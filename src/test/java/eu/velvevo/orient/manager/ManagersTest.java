package eu.velvevo.orient.manager;

import static org.junit.Assert.*;

import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.exception.OConcurrentModificationException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.TempDb;
import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.orient.manager.blob.BlobStMgr;
import eu.velvevo.orient.manager.counter.CounterMgr;
import eu.velvevo.orient.manager.counter.ICounterMgr;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.manager.index.IndexMonoRidStMgr;
import eu.velvevo.orient.manager.singleton.ISingletonMgr;
import eu.velvevo.orient.manager.singleton.SingletonMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.primitive.StructLong;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

/**
 * Index, value index, blob, counter and singleton managers on a driver.
 */
public class ManagersTest extends TempDb {
  static final StructLong ID = new StructLong(new ExtendedStructId(243, 1)).setIndex("vix");

  DbDriver open() {
    DbDriver vDriver = driver();
    vDriver.addManager(new IndexMonoRidStMgr<Object>("ix", vDriver));
    vDriver.addManager(new IndexMonoRidStMgr<Object>("vix", vDriver));
    vDriver.addManager(new CounterMgr("cnt", vDriver));
    vDriver.addManager(new SingletonMgr("one", vDriver));
    vDriver.addManager(new BlobStMgr(vDriver));
    return vDriver;
  }

  static ValueBlob saveBlob(IDatabase pDb, String pText) throws Exception {
    IRecordStruct<IValue<?>> vRec = pDb.newRecord("default");
    ValueBlob vBlob = new ValueBlob(vRec);
    vRec.setValue(vBlob);
    try (OutputStream vOut = vBlob.asOutputStream(false, true)) {
      vOut.write(pText.getBytes("UTF-8"));
    }
    pDb.save(vRec);
    return vBlob;
  }

  static String read(IDatabase pDb, ORID pRid) throws Exception {
    pDb.getLevel1Cache().clear();
    try (InputStream vIn = ((ValueBlob) pDb.loadValue(pRid)).getInputStream(true)) {
      return new String(vIn.readAllBytes(), "UTF-8");
    }
  }

  @Test
  public void testManagersKeepStateAcrossReopen() throws Exception {
    DbDriver vDriver = open();
    IDatabase vDb = vDriver.acquireDatabase();
    ICounterMgr vCnt = vDb.getManager("cnt");
    assertEquals(1, vCnt.nextValue());
    assertEquals(2, vCnt.nextValue());
    assertEquals(2, vCnt.peekValue());
    ORID vSingle = ((ISingletonMgr) vDb.getManager("one")).getSingletonRid();
    assertNotNull(vDb.load(vSingle));
    IIndexMonoDbMgr<Object, ORID> vIx = vDb.getManager("ix");
    vIx.put("k", vSingle);
    ORID vIndexed = save(vDb, ID.toValue(42L, null));
    assertEquals(vIndexed, ((IIndexMonoDbMgr<Object, ORID>) vDb.getManager("vix")).get(42L));
    ORID vBlob = saveBlob(vDb, "hello").getRecord().getIdentity().copy();
    assertEquals("hello", read(vDb, vBlob));
    vDb.close();
    vDriver.close();

    vDb = open().acquireDatabase();
    // The rest of the reserved series of 16 is skipped after a restart.
    assertEquals(17, ((ICounterMgr) vDb.getManager("cnt")).nextValue());
    assertEquals(vSingle, ((ISingletonMgr) vDb.getManager("one")).getSingletonRid());
    vIx = vDb.getManager("ix");
    assertEquals(vSingle, vIx.get("k"));
    assertEquals(vIndexed, ((IIndexMonoDbMgr<Object, ORID>) vDb.getManager("vix")).get(42L));
    assertEquals("hello", read(vDb, vBlob));
    vDb.close();
  }

  @Test
  public void testIndexConditionalAndTransaction() {
    IDatabase vDb = open().acquireDatabase();
    IIndexMonoDbMgr<Object, ORID> vIx = vDb.getManager("ix");
    ORID vRid = save(vDb, new ValueLong(1L));
    vIx.put("c", vRid, null);
    try {
      vIx.put("c", vRid, null);
      fail();
    } catch (OConcurrentModificationException e) {
    }
    try {
      vIx.remove("c", null);
      fail();
    } catch (OConcurrentModificationException e) {
    }
    vIx.remove("c", vRid);
    assertNull(vIx.get("c"));
    vIx.remove("absent");

    vDb.begin();
    vIx.put("t", vRid);
    assertEquals(vRid, vIx.get("t"));
    assertNull(vIx.getCommitedMap().get("t"));
    vDb.commit();
    assertEquals(vRid, vIx.getCommitedMap().get("t"));
    vDb.begin();
    vIx.remove("t");
    assertNull(vIx.get("t"));
    vDb.rollback();
    assertEquals(vRid, vIx.get("t"));
    // In a transaction a wrong expected value fails at commit, and nothing is applied.
    vDb.begin();
    vIx.put("u", vRid);
    vIx.put("t", vRid, null);
    try {
      vDb.commit();
      fail();
    } catch (OConcurrentModificationException e) {
    }
    assertNull(vIx.get("u"));
    vDb.close();
  }

  @Test
  public void testValueIndexFollowsRecord() {
    IDatabase vDb = open().acquireDatabase();
    IIndexMonoDbMgr<Object, ORID> vIx = vDb.getManager("vix");
    ORID vRid = save(vDb, ID.toValue(7L, null));
    vDb.getLevel1Cache().clear();
    IRecordStruct<IValue<?>> vRec = vDb.load(vRid);
    vRec.getValue(); // a replaced value is reported to its struct only if it was read
    vRec.setValue(ID.toValue(8L, vRec));
    vDb.save(vRec);
    assertNull(vIx.get(7L));
    assertEquals(vRid, vIx.get(8L));
    vDb.delete((ORecordInternal<?>) vDb.load(vRid));
    assertNull(vIx.get(8L));
    vDb.close();
  }

  @Test
  public void testBlobSharingAndDeleteLock() throws Exception {
    IDatabase vDb = open().acquireDatabase();
    BlobStMgr vMgr = (BlobStMgr) vDb.getManager("blobManager").getStorageManager();
    ValueBlob vB1 = saveBlob(vDb, "same");
    ValueBlob vB2 = saveBlob(vDb, "same");
    File vFile = vB1.getFile();
    assertEquals(vFile, vB2.getFile());
    assertEquals(2, vMgr.getCommitedMap().values().iterator().next().getRefCount());
    vDb.delete((ORecordInternal<?>) vDb.load(vB1.getRecord().getIdentity()));
    assertTrue(vFile.isFile());
    vMgr.lockDeleteBlobs();
    vDb.delete((ORecordInternal<?>) vDb.load(vB2.getRecord().getIdentity()));
    assertTrue(vFile.isFile());
    vMgr.unlockDeleteBlobs();
    assertFalse(vFile.isFile());
    assertTrue(vMgr.getCommitedMap().isEmpty());
    vDb.close();
  }

  /** A manager borrowing and returning a pooled database leaves the caller's database current. */
  @Test
  public void testCurrentDbKeptWhenManagerBorrowsPooledDb() {
    DbDriver vDriver = open();
    IDatabase vTl = vDriver.openThreadLocalDatabase();
    IDatabase vDb = vDriver.acquireDatabase();
    ORID vRid = save(vDb, new ValueLong(5L));
    vDb.getLevel1Cache().clear();
    IRecordStruct<IValue<?>> vRec = vDb.load(vRid);
    ((ICounterMgr) vDb.getManager("cnt")).nextValue();
    ((ISingletonMgr) vDb.getManager("one")).getSingletonRid();
    assertSame(vDb, vRec.getDb());
    assertEquals(5L, ((ValueLong) vRec.getValue()).getPojo().longValue());
    vDb.close();
    assertSame(vTl, ODatabaseRecordThreadLocal.INSTANCE.get());
    vDriver.closeThreadLocalDatabase();
  }
}
