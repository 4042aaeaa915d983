/*
 * Tests the adminOdb service over HTTP. Browse exports records as XML inside an export element
 * that echoes the request. Check, Rebuild, BackupDb and EndBackup are also covered. Records are
 * made inside the database with UniverseServer.inDb and their ids are kept, so Browse can fetch
 * them by rid or ScId. Parts of the expected XML are cut from earlier answers with regular
 * expressions, so only the structure around them is fixed.
 */
package eu.velvevo.wspodb.service.adminodb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.SrcTests;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.core.universe.UniverseServer;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.manager.blob.BlobStMgr;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

/**
 * Database administration over HTTP, the server started from conf/universe.xml: browse as XML, check, rebuild, backup.
 */
public class SvcAdminOdbTest {

  /**
   * Prolog that opens every Browse answer.
   */
  static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  @Rule
  public UniverseServer fServer = new UniverseServer();

  String call(String pQuery, int pStatus) throws Exception {
    return fServer.http("/s/adminOdb?cdAction=" + pQuery, "admin:admin", pStatus);
  }

  /** A record by its rid, by a ScId, a slice of a cluster, a list of these; an unknown reference as a null record. */
  @Test
  public void browse() throws Exception {
    fServer.start(null);
    // Makes an item in workspace a1 and keeps the value part of its src id, to browse it by ScId.
    String vScId = UniverseServer.inDb(() -> SrcFeatureIds.extractIdValueFromSrcId(SrcFeatureIds.getOrCreateSrcId(UniverseServer.newWspNode("a1", "/doc.xml", "<doc/>"))));
    String vSlice = call("Browse&props={cluster:users,offset:0,limit:1}", 200);
    // The one record is cut out so that the rest of the slice can be compared exactly.
    String vRecord = vSlice.replaceFirst(".*(<record .*</record>).*", "$1");
    assertEquals(XML + "<export request=\"{cluster:users,offset:0,limit:1}\"><cluster name=\"users\" offset=\"0\" limit=\"1\">" + vRecord + "</cluster></export>", vSlice);
    // The first record of cluster users is the admin's, at position 0.
    assertTrue(vRecord, vRecord.matches("<record rid=\"#\\d+:0\" version=\"\\d+\"><value struct=\"ValueUser\">admin .*</value></record>"));
    // Keeps the rid without its '#', as "12:0".
    String vRid = vRecord.replaceFirst("<record rid=\"#(\\d+:0)\".*", "$1");
    // The echoed request escapes the colon, so "12:0" comes back as "12\:0".
    assertEquals(XML + "<export request=\"" + vRid.replace(":", "\\:") + "\">" + vRecord + "</export>", call("Browse&props=" + vRid, 200));
    assertTrue(call("Browse&props=" + vScId, 200).matches(".*<record rid=\"#.*<value struct=\"scId\">" + vScId + "</value>.*"));
    // Each reference with no record, whether not an id or a rid with nothing stored, gives its own
    // nullRecord, in request order.
    assertEquals(XML + "<export request=\"[no,9999\\:0]\"><nullRecord ref=\"no\"></nullRecord><nullRecord ref=\"9999:0\"></nullRecord></export>",
        call("Browse&props=[no,9999:0]", 200));
  }

  /** After a restart: a dictionary with its keys, reverse links by the records they come from, a blob by its length. */
  @Test
  public void browseKeysRevLinksBlobs() throws Exception {
    fServer.start(null);
    String[] vScIds = UniverseServer.inDb(() -> {
      ISrcNode vNode = UniverseServer.newWspNode("a1", "/f0.xml", "<doc/>");
      // With f0 this makes 12 children under the root folder.
      for (int i = 1; i < 12; i++) SrcTests.write(vNode.findNodeByUri("/f" + i + ".xml"), "<doc/>");
      return new String[] {SrcFeatureIds.extractIdValueFromSrcId(SrcFeatureIds.getOrCreateSrcId(vNode.findNodeByUri("/"))),
          SrcFeatureIds.extractIdValueFromSrcId(SrcFeatureIds.getOrCreateSrcId(vNode))};
    });
    fServer.stop();
    // Browsing after the restart shows what the database kept across it.
    fServer.start(null);
    String vRoot = call("Browse&props=" + vScIds[0], 200);
    // Each child is a keyed srcHasChild entry linking to a RID.
    for (int i = 0; i < 12; i++) assertTrue(vRoot, vRoot.contains("<value key=\"f" + i + ".xml\" struct=\"srcHasChild\"><value struct=\"RID\">#"));
    String vRootRid = vRoot.replaceFirst(".*<record rid=\"(#\\d+:\\d+)\".*", "$1");
    String vItem = call("Browse&props=" + vScIds[1], 200);
    // "<doc/>" is 6 bytes, hence a blob of length 6; its reverse links name the root folder's
    // record.
    assertTrue(vItem, vItem.matches(".*<value struct=\"Blob\">6</value>.*<value struct=\"revLinks_srcHasChild\">\\[" + vRootRid + "\\]</value></record></export>"));
  }

  /** Check sends its report (as a message, status 500); rebuild keeps the data; a backup copies the files and holds blob deletions until EndBackup. */
  @Test
  public void checkRebuildBackup() throws Exception {
    fServer.start(null);
    String vUsers = call("Browse&props={cluster:users}", 200);
    // Even a report with nothing wrong comes back with status 500.
    String vReport = call("Check", 500);
    assertTrue(vReport, vReport.matches("Info: Check db report\\s+-+\\s+Check db done in \\d+ms.\\s*"));
    assertEquals("", call("Rebuild", 200));
    // The users cluster reads the same before and after Rebuild.
    assertEquals(vUsers, call("Browse&props={cluster:users}", 200));
    // The blob manager is fetched only to watch its delete lock.
    BlobStMgr vBlobs = (BlobStMgr) DbDriverProvider.getDbDriver("wsp").getManager("blobManager");
    assertEquals("", call("BackupDb", 200));
    assertTrue(vBlobs.isDeleteBlobsLocked());
    File vDb = new File(System.getProperty("data.dir"), "db");
    // Each file of data.dir/db must equal, byte for byte, its copy in the sibling backup folder.
    for (File vFile : vDb.listFiles(File::isFile)) assertArrayEquals(vFile.getName(), Files.readAllBytes(vFile.toPath()), Files.readAllBytes(new File(vDb, "../backup/" + vFile.getName()).toPath()));
    assertEquals("", call("EndBackup", 200));
    // EndBackup lifts the lock that BackupDb set.
    assertFalse(vBlobs.isDeleteBlobsLocked());
  }
}
