package eu.velvevo.wsp.service.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.velvevo.core.universe.UniverseServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Comment threads over HTTP, the server started from conf/universe.xml, on an item of a workspace: they stand
 * in the item as XML comments.
 */
public class SvcCommentTest {

  static final String THREAD = "{\"sync\":\"%s\",\"oriPath\":\"0/1\",\"threadClosed\":false,\"comments\":[%s]}";

  @Rule
  public UniverseServer fServer = new UniverseServer();

  /** Time stamp of the last answer. */
  long fTs;

  @Before
  public void setUp() throws Exception {
    fServer.start(null);
    // The workspace w2 holds the item /doc.xml (w1, with its sample items, is made at the first request).
    UniverseServer.inDb(() -> UniverseServer.newWspNode("w2", "/doc.xml", "<doc><p>a</p><p>b</p></doc>"));
  }

  /** Runs the action as admin; returns the body, its time stamp (kept in fTs) and creation times as 0. */
  String call(String pQuery) throws Exception {
    String vBody = fServer.http("/s/comment?param=w2&cdAction=" + pQuery, "admin:admin", 200);
    fTs = Long.parseLong(vBody.replaceFirst(".*\"ts\":(\\d+).*", "$1"));
    return vBody.replaceFirst("\"ts\":\\d+", "\"ts\":0").replaceAll("\"creationTime\":\"\\d+\"", "\"creationTime\":\"0\"");
  }

  static String comment(String pText) {
    return "{\"user\":\"admin\",\"creationTime\":\"0\",\"content\":\"" + pText + "\"}";
  }

  static String answer(boolean pOk, String pThreads) {
    return "{\"ok\":" + pOk + ",\"ts\":0,\"comments\":{\"/doc.xml\":[" + pThreads + "]}}";
  }

  @Test
  public void commentsOverHttp() throws Exception {
    assertEquals(answer(true, ""), call("List&refUri=/doc.xml"));
    long vTs = fTs;
    assertEquals(answer(true, String.format(THREAD, "+", comment("Hi <you>"))), call("Create&oriPath=@/doc.xml@0/1&text=Hi <you>&timeStamp=" + fTs));
    assertEquals(answer(true, String.format(THREAD, "~", comment("Hi <you>") + "," + comment("Re"))), call("Respond&oriPath=@/doc.xml@0/1@0&text=Re&timeStamp=" + fTs));
    assertEquals(answer(true, String.format(THREAD, "~", comment("Hi <you>") + "," + comment("Re2"))), call("Update&oriPath=@/doc.xml@0/1@1&text=Re2&timeStamp=" + fTs));
    // Sync gives the actions since the time stamp: the thread as each action left it.
    assertEquals(answer(true, String.format(THREAD, "+", comment("Hi <you>")) + "," + String.format(THREAD, "~", comment("Hi <you>") + "," + comment("Re")) + ","
        + String.format(THREAD, "~", comment("Hi <you>") + "," + comment("Re2"))), call("Sync&refUri=/doc.xml&timeStamp=" + vTs));
    // The thread stands in the item as an XML comment before the node 0/1.
    assertEquals(answer(true, String.format(THREAD, "=", comment("Hi <you>") + "," + comment("Re2"))), call("List&refUri=/doc.xml"));
    assertEquals(answer(true, String.format(THREAD, "-", comment("Hi <you>") + "," + comment("Re2"))), call("Delete&oriPath=@/doc.xml@0/1&timeStamp=" + fTs));
    assertEquals(answer(true, ""), call("List&refUri=/doc.xml"));
  }

  @Test
  public void rules() throws Exception {
    call("List&refUri=/doc.xml");
    call("Create&oriPath=@/doc.xml@0/1&text=A&timeStamp=" + fTs);
    // A stale time stamp gives the full list flagged as failed, and changes nothing.
    String vFull = answer(false, String.format(THREAD, "=", comment("A")));
    assertEquals(vFull, call("Create&oriPath=@/doc.xml@0/1&text=B&timeStamp=1"));
    assertEquals(vFull, call("Sync&refUri=/doc.xml&timeStamp=1"));
    // A client's path moved by an action made since its time stamp is tracked: its 0/1 is now 0/2.
    long vTs = fTs;
    call("Create&oriPath=@/doc.xml@0/1&text=C&timeStamp=" + vTs);
    assertEquals(answer(true, String.format(THREAD, "+", comment("C")) + "," + String.format(THREAD, "~", comment("A") + "," + comment("B")).replace("0/1", "0/2")),
        call("Respond&oriPath=@/doc.xml@0/1@0&text=B&timeStamp=" + vTs));
    // Deleting one comment of a thread updates it; deleting the only one removes it.
    assertEquals(answer(true, String.format(THREAD, "~", comment("B")).replace("0/1", "0/2")), call("Delete&oriPath=@/doc.xml@0/2@0&timeStamp=" + fTs));
    assertEquals(answer(true, String.format(THREAD, "-", comment("C"))), call("Delete&oriPath=@/doc.xml@0/1@0&timeStamp=" + fTs));
    // A reply made since the client's time stamp leaves the comments before it where they are.
    vTs = fTs;
    call("Respond&oriPath=@/doc.xml@0/1@0&text=D&timeStamp=" + vTs);
    call("Update&oriPath=@/doc.xml@0/1@0&text=B2&timeStamp=" + vTs);
    assertEquals(answer(true, String.format(THREAD, "=", comment("B2") + "," + comment("D"))), call("List&refUri=/doc.xml"));
    // An item saved through the item layer has an id: its comments are found by uri as well.
    String vList = fServer.http("/s/comment?param=w1&cdAction=List&refUri=/a.xml", "admin:admin", 200);
    String vTs1 = vList.replaceFirst(".*\"ts\":(\\d+).*", "$1");
    assertTrue(fServer.http("/s/comment?param=w1&cdAction=Create&oriPath=@/a.xml@0/1&text=S&timeStamp=" + vTs1, "admin:admin", 200).startsWith("{\"ok\":true"));
    // Check tells which sources exist.
    assertEquals("{\"ok\":true,\"ts\":0,\"srcs\":{\"/doc.xml\":true,\"/no.xml\":false}}", call("Check&refUri=/doc.xml&refUri=/no.xml"));
  }

  /** A thread before the root element, then one inside it: both are made and listed. Sync without refUri lists nothing. */
  @Test
  public void rootThread() throws Exception {
    call("List&refUri=/doc.xml");
    call("Create&oriPath=@/doc.xml@0&text=R&timeStamp=" + fTs);
    call("Create&oriPath=@/doc.xml@1/1&text=S&timeStamp=" + fTs);
    assertEquals(answer(true, String.format(THREAD, "=", comment("R")).replace("0/1", "0") + "," + String.format(THREAD, "=", comment("S")).replace("0/1", "1/1")),
        call("List&refUri=/doc.xml"));
    assertEquals("{\"ok\":true,\"ts\":0,\"comments\":{}}", call("Sync&timeStamp=" + fTs));
  }

  /** Paths order by document, then position (a parent first), then order, the same both ways; an order is tracked only in its own thread. */
  @Test
  public void oriPaths() throws Exception {
    assertTrue(new OriPath("@a@0/1").compareTo(new OriPath("@b@0/1")) < 0);
    assertTrue(new OriPath("@b@0/1").compareTo(new OriPath("@a@0/1")) > 0);
    assertTrue(new OriPath("@a@0/1").compareTo(new OriPath("@a@0/1/0")) < 0);
    assertTrue(new OriPath("@a@0/1/0").compareTo(new OriPath("@a@0/1")) > 0);
    OriPath vDeeper = new OriPath("@a@0/1/0@0");
    assertTrue(vDeeper.updatePath(2, new OriPath("@a@0/1@0")));
    assertEquals("@a@0/1/0@0", vDeeper.toString());
    assertTrue(vDeeper.updatePath(1, new OriPath("@a@0/1@0")));
    assertEquals("@a@0/1/0@0", vDeeper.toString());
  }
}
