/*
 * Registers a step task in the server configuration and runs batch scripts through the /s/batch
 * HTTP endpoint as admin, checking the rich status written back. The step finishes or fails on
 * demand. This shows that a sequence halts on a failure, that haltOnError='false' keeps it going,
 * that a failing nested sequence fails its parent, and that the status of a batch can be read
 * again by its task id.
 */
package com.velvevo.m.bdp.service.batch;

import static org.junit.Assert.assertEquals;

import com.velvevo.m.bdp.service.batch.tasks.TaskBase;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.universe.UniverseServer;
import eu.velvevo.orient.DbDriverProvider;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.xml.sax.Attributes;

/**
 * Batch service of the universe configuration, run over HTTP: a sequence of steps.
 */
public class WServiceBatchTest {

  /**
   * Test step: fails if its attribute fail is "true". With synch="false" it prefers the executor and tells its user,
   * whether a database is open in its thread, and the thread.
   */
  public static class StepTask extends TaskBase {
    /**
     * fSynch is true unless synch="false" is given; fSession is only filled by run.
     */
    boolean fFail, fSynch;
    String fSession;

    @Override
    public FragmentSaxHandlerBase initTask(WServiceBatch.TaskDef pTaskDef, HSDialogBatch pBatchDialog, Attributes pAtts) {
      fTaskDef = pTaskDef;
      fFail = "true".equals(pAtts.getValue("fail"));
      fSynch = !"false".equals(pAtts.getValue("synch"));
      return this;
    }

    @Override
    public boolean isSynchPrefered() {
      return fSynch;
    }

    @Override
    public void run() {
      // Records the account, whether the driver "wsp" has a thread-local database, and the thread
      // name with its "-N-thread-M" part removed, so that "pool-2-thread-5" becomes "pool".
      fSession = ThreadUser.getUser().getAccount() + " " + (DbDriverProvider.getDbDriver("wsp").getThreadLocalDatabase() != null) + " "
          + Thread.currentThread().getName().replaceFirst("-\\d+-thread-\\d+", "");
      xSetStatus(fFail ? StatusTask.Failed : StatusTask.Finished);
    }

    @Override
    public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
      pXmlWriter.writeStartTag(fTaskDef.getLocalName());
      pXmlWriter.writeAttribute("status", getStatus().name());
      // The session is written only for steps that are not synch; every step in this test is
      // synch, so no session attribute appears.
      if (!fSynch) pXmlWriter.writeAttribute("session", fSession);
      pXmlWriter.writeEndOpenTag();
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    }
  }

  @Rule
  public UniverseServer fServer = new UniverseServer();

  @Test
  public void sequence() throws Exception {
    // Inserts the step taskDef right after the SequenceTask entry of the configuration.
    fServer.start(pConf -> pConf.replace("tasks.SequenceTask\"/>", "tasks.SequenceTask\"/><taskDef localName=\"step\" class=\"" + StepTask.class.getName() + "\"/>"));
    // The failing second step halts the sequence, so the third stays NotStarted and the sequence
    // is Failed.
    assertEquals("<sequence taskId='1' status='Failed'><step status='Finished'></step><step status='Failed'></step><step status='NotStarted'></step></sequence>",
        execute("Execute", null, "<sequence><step/><step fail='true'/><step/></sequence>"));
    // Task ids keep counting across calls: the first batch used ids 1 to 4 (the sequence and three
    // steps), so this one starts at 5. With haltOnError false the step after the failure still
    // runs, yet the sequence is still Failed.
    assertEquals("<sequence taskId='5' status='Failed'><step status='Failed'></step><step status='Finished'></step></sequence>",
        execute("Execute", null, "<sequence haltOnError='false'><step fail='true'/><step/></sequence>"));
    // Ids 8 and 9 follow the 5 to 7 of the batch before. The inner sequence halts and fails, and
    // that fails the outer one, which does not halt and so runs its last step. The script runs
    // without any cdAction.
    assertEquals("<sequence taskId='8' status='Failed'><sequence taskId='9' status='Failed'><step status='Failed'></step>"
        + "<step status='NotStarted'></step></sequence><step status='Finished'></step></sequence>",
        execute(null, null, "<sequence haltOnError='false'><sequence><step fail='true'/><step/></sequence><step/></sequence>"));
    // Status with param 1 returns the same status for task 1 as its run did.
    assertEquals("<sequence taskId='1' status='Failed'><step status='Finished'></step><step status='Failed'></step><step status='NotStarted'></step></sequence>",
        execute("Status", "1", null));
  }

  /** Runs the dialog over HTTP as admin, returns its rich status (attributes in single quotes). */
  String execute(String pCdAction, String pParam, String pScript) throws Exception {
    // Each given part is prefixed with '&' and only the script is URL-encoded; substring(1) drops
    // the leading '&', so at least one argument must be non-null.
    String vQuery = (pCdAction != null ? "&cdAction=" + pCdAction : "") + (pParam != null ? "&param=" + pParam : "")
        + (pScript != null ? "&script=" + URLEncoder.encode(pScript, StandardCharsets.UTF_8) : "");
    // Double quotes become single quotes, so the expected strings can be written without escapes.
    return fServer.http("/s/batch?" + vQuery.substring(1), "admin:admin", 200).replace('"', '\'');
  }
}
