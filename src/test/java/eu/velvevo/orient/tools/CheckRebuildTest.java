/*
 * Exercises CheckDb and Rebuild on a database with an index "cix" over StructLong values and a
 * bidirectional link whose reverse links are kept under LinkTest.REVS. The first test builds
 * consistent data and checks it clean, then corrupts the index and a reverse link directly and
 * reads the report. It then runs Rebuild and checks clean again. The second test covers a record
 * with broken bytes, the cluster name pattern, and running check and rebuild without their init
 * step.
 */
package eu.velvevo.orient.tools;

import static org.junit.Assert.*;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.TempDb;
import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.manager.index.IndexMonoRidStMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.link.LinkTest;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.lib.primitive.StructLong;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.StructLink;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.rebuild.Rebuild;

import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * CheckDb reports and Rebuild of indexes and reverse links.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class CheckRebuildTest extends TempDb {

  // Link struct whose targets record the linker under LinkTest.REVS, declared with
  // OnLinkedDeletion.removeLinkValue.
  static final StructLink<ValueLinkTiny> LINK = new StructLink<ValueLinkTiny>(new ExtendedStructId(245, 2), ValueLinkTiny.class, "cLink")
      .setBidirLink(LinkTest.REVS, IValueLink.OnLinkedDeletion.removeLinkValue);
  // Long values of this struct are entered in index "cix".
  static final StructLong ID = new StructLong(new ExtendedStructId(245, 3)).setIndex("cix");

  // Each driver needs the "cix" manager added so that getManager("cix") finds the index.
  DbDriver open() {
    DbDriver vDriver = driver();
    vDriver.addManager(new IndexMonoRidStMgr<Long>("cix", vDriver));
    return vDriver;
  }

  // Runs a full check, optionally limited to clusters matching pClusters, and asserts that it
  // ended without error and did every step it counted.
  static CheckDb check(DbDriver pDriver, String pClusters) {
    CheckDb vCheck = new CheckDb();
    vCheck.setDbDriver(pDriver);
    vCheck.setClusterNames(pClusters == null ? null : Pattern.compile(pClusters));
    vCheck.initCheck();
    vCheck.run();
    assertNull(vCheck.getErrorMsg());
    assertEquals(vCheck.getTotalSteps(), vCheck.getStepsDone());
    return vCheck;
  }

  // Rids of the records that link to pRid, as stored in its reverse links.
  static Set<ORID> revs(IDatabase pDb, ORID pRid) {
    return LinkTest.revs(pDb, pRid, LinkTest.REVS).keySet();
  }

  @Test
  public void testCheckFindsAndRebuildMendsIndexAndRevLinks() {
    DbDriver vDriver = open();
    IDatabase vDb = vDriver.acquireDatabase();
    ORID vR42 = save(vDb, ID.toValue(42L, null));
    ORID vR43 = save(vDb, ID.toValue(43L, null));
    ORID vTarget = save(vDb, new ValueLong(1L));
    ORID vLinker = save(vDb, LINK.toValue(vTarget, null));
    assertEquals(Set.of(vLinker), revs(vDb, vTarget));
    // A link with no target, kept to show that it creates no extra record.
    save(vDb, LINK.toValue(null, null));
    long vCount = vDb.countClusterElements("default");
    vDb.close();
    String vReport = check(vDriver, null).getReport().toString();
    // Consistent data: the report mentions no index problem.
    assertFalse(vReport, vReport.contains("index"));

    vDb = vDriver.acquireDatabase();
    IIndexMonoDbMgr<Long, ORID> vIx = vDb.getManager("cix");
    // Three corruptions: key 42 loses its entry, 43 points to the wrong record, and 99 gets an
    // entry no record backs.
    vIx.remove(42L);
    vIx.put(43L, vTarget);
    vIx.put(99L, vTarget);
    IRecordStruct<?> vRec = vDb.load(vTarget);
    IValueRevLinks<?> vRevs = vRec.getRevLinks(LinkTest.REVS);
    // Drops the only reverse link of vTarget, so the link from vLinker is no longer mirrored.
    vRevs.removeRevLink(vRevs.getFirstLink());
    vDb.save(vRec);
    assertTrue(revs(vDb, vTarget).isEmpty());
    vDb.close();
    vReport = check(vDriver, null).getReport().toString();
    assertTrue(vReport, vReport.contains("Missing entry in index 'cix' for key '42'. Value should be '" + vR42 + "'."));
    assertTrue(vReport, vReport.contains("Wrong entry in index 'cix' for key '43'. Value should be '" + vR43 + "' but is '" + vTarget + "'."));

    Rebuild vRebuild = new Rebuild();
    vRebuild.setDbDriver(vDriver);
    vRebuild.initRebuild();
    // call runs only after initRebuild; the error-path test shows that call alone throws.
    vRebuild.call();
    vDb = vDriver.acquireDatabase();
    vIx = vDb.getManager("cix");
    // Index entries are restored from the records, the extra key 99 is gone, and the reverse link
    // is back.
    assertEquals(vR42, vIx.get(42L));
    assertEquals(vR43, vIx.get(43L));
    assertNull(vIx.get(99L));
    assertEquals(Set.of(vLinker), revs(vDb, vTarget));
    // a link without target adds no record
    assertEquals(vCount, vDb.countClusterElements("default"));
    vDb.close();
    // A check after the rebuild is clean again.
    vReport = check(vDriver, null).getReport().toString();
    assertFalse(vReport, vReport.contains("index"));
  }

  @Test
  public void testCheckErrorPaths() {
    DbDriver vDriver = open();
    IDatabase vDb = vDriver.acquireDatabase();
    ORID vRid = save(vDb, new ValueLong(1L));
    save(vDb, new ValueLong(2L));
    ((OStorage) vDb.getStorage()).updateRecord((ORecordId) vRid, new byte[] { (byte) 0xFF, 1, 2 }, -1, (byte) 's', 0, null);
    vDb.close();
    vDriver.close();
    // The check runs on a newly opened driver after the bytes of vRid were overwritten.
    vDriver = open();
    // A broken record is reported and the check goes on.
    CheckDb vCheck = check(vDriver, null);
    assertTrue(vCheck.getReport().toString(), vCheck.getReport().toString().contains("Check record " + vRid + " failed."));
    // The pattern must match the whole cluster name.
    assertEquals(0, check(vDriver, "defaul").getTotalSteps());
    // The whole name matches, and the total is 2 with the two records saved here.
    assertEquals(2, check(vDriver, "default").getTotalSteps());

    vCheck = new CheckDb();
    vCheck.setDbDriver(vDriver);
    // run without initCheck sets an error message instead of throwing.
    vCheck.run();
    assertNotNull(vCheck.getErrorMsg());
    Rebuild vRebuild = new Rebuild();
    vRebuild.setDbDriver(vDriver);
    try {
      // call without initRebuild must throw a RuntimeException.
      vRebuild.call();
      fail();
    } catch (RuntimeException e) {
    }
  }
}
