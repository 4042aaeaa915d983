/*
 * Tests tasks in a database workspace through three views: the task node itself, the task handler
 * of the item /f.xml, and the root handler that counts tasks by involved account. Before each
 * test, setUp builds a fresh repository and a user store in which bob is in the group team. It
 * then opens workspace w with /f.xml and creates task t1, which involves alice with 1 and team
 * with 2 and touches /f.xml. The fields hold that setup, so each test starts from the same task.
 */
package eu.velvevo.wspodb.wsp.act;

import static com.velvevo.src.SrcTests.*;
import static org.junit.Assert.*;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct.ActStage;
import com.velvevo.src.act.IActInvolvedUser;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskHandler;
import com.velvevo.src.feature.tasks.ISrcTaskMgr;

import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.orient.recordstruct.IValue.CopyObjective;
import eu.velvevo.userodb.UserOdbMgr;
import eu.velvevo.wsp.repos.RepositoryOdb;
import eu.velvevo.wsp.repos.RepositoryOdbTestBase;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Tasks of a database workspace: a task touching the item /f.xml involves alice and the group team (of bob).
 */
public class TasksTest extends RepositoryOdbTestBase {
  UserOdbMgr fUsers;
  RepositoryOdb fRepos;
  ISrcNode fRoot;
  ISrcTask fTask;

  @Before
  public void setUp() throws Exception {
    fRepos = open(null);
    fUsers = new UserOdbMgr(null, fDriver);
    // team gets userType group, so bob reaches its tasks only when counts ask for involved groups.
    fUsers.updateUser("team", Map.of("userType", "group"));
    fUsers.updateUser("bob", Map.of("groups", List.of("team")));
    fUsers.updateUser("alice", Map.of());
    // Bob is the thread user for the workspace and task calls that follow.
    ThreadUser.setUser(fUsers.getUser("bob"));
    fRoot = fRepos.createWsp("w", "W", "", null).getSrcRootGen();
    write(fRoot.findNodeByUri("/f.xml"), "<a/>");
    fTask = fRoot.getAspect(ISrcTaskMgr.TYPE).createTask("t1");
    // The second argument is the involvement count that getActUserInvolvements returns, such as 1
    // for alice.
    fTask.putActInvolvedUser(fUsers.getUser("alice"), 1);
    fTask.putActInvolvedUser(fUsers.getUser("team"), 2);
    fTask.putActTouchedContent(fRoot.findNodeByUri("/f.xml"));
  }

  /** Count of the tasks of the workspace involving pAccount, with pOptions. */
  int count(String pAccount, Object... pOptions) throws Exception {
    // Fixed options come first, then the caller's pairs, as one flat key/value array;
    // count("alice", "actStage", "completed") passes includeDescendants true, involvedUser alice,
    // actStage completed.
    List<Object> vOptions = new ArrayList<>(List.of("includeDescendants", true, "involvedUser", pAccount));
    vOptions.addAll(List.of(pOptions));
    return fRoot.getAspect(ISrcTaskHandler.TYPE).countTasks(vOptions.toArray());
  }

  /**
   * The handler of /f.xml counts and scans only the tasks that touch that item.
   */
  ISrcTaskHandler item() throws Exception {
    return fRoot.findNodeByUri("/f.xml").getAspect(ISrcTaskHandler.TYPE);
  }

  @Test
  public void taskOnItem() throws Exception {
    fTask.setActTitle("Review");
    // The task is looked up again by URI, so the asserts read the node the root resolves rather
    // than the held fTask.
    ISrcTask vTask = (ISrcTask) fRoot.findNodeByUri(((ISrcNode) fTask).getSrcUri());
    assertEquals("Review", vTask.getActTitle());
    assertEquals(ActStage.pending, vTask.getActStage());
    assertEquals(2, vTask.getActInvolvedUsers().size());
    assertEquals(1, vTask.getActInvolvedUser("alice").getActUserInvolvements());
    assertEquals(1, vTask.getActTouchedContents().size());
    assertEquals("Review", item().scanTasks().next().getActTitle());
    assertEquals(1, count("alice"));
  }

  @Test
  public void stagesUsersAndGroups() throws Exception {
    // A stage change moves the task between the lists of the item and of the users.
    fTask.setActStage(ActStage.completed);
    // With no actStage option a completed task is not counted, though asking for completed finds
    // it.
    assertEquals(0, item().countTasks());
    assertEquals(1, item().countTasks("actStage", "completed"));
    assertEquals(0, count("alice"));
    assertEquals(1, count("alice", "actStage", "completed"));
    fTask.setActStage(ActStage.forthcoming);
    assertEquals(0, item().countTasks("actStage", "completed"));
    assertEquals(1, item().countTasks("actStage", "forthcoming"));
    fTask.setActStage(ActStage.pending);
    // bob has the task through his group only; a task met through several accounts counts once.
    assertEquals(0, count("bob"));
    assertEquals(1, count("bob", "involvedUserGroups", true));
    // Alice and team both reach t1, yet the count is 1.
    assertEquals(1, fRoot.getAspect(ISrcTaskHandler.TYPE).countTasks("includeDescendants", true, "involvedUsers", List.of("alice", "team")));
    // Only the tasks of the workspace are counted.
    ISrcTask vOther = fRepos.createWsp("w2", "W2", "", null).getSrcRootGen().getAspect(ISrcTaskMgr.TYPE).createTask("t2");
    vOther.putActInvolvedUser(fUsers.getUser("alice"), 1);
    // Alice's count stays 1 because t2 belongs to w2, not w.
    assertEquals(1, count("alice"));
    // Removing an involved user takes the task from its list.
    assertTrue(fTask.removeActInvolvedUser("alice"));
    // A second removal answers false because alice is no longer involved.
    assertFalse(fTask.removeActInvolvedUser("alice"));
    assertEquals(0, count("alice"));
    // Removing alice leaves bob's group path through team intact.
    assertEquals(1, count("bob", "involvedUserGroups", true));
    assertNull(((ISrcTask) fRoot.findNodeByUri(((ISrcNode) fTask).getSrcUri())).getActInvolvedUser("alice"));
  }

  /** The puts answer what they stored; involvements, stage and a copy of the task keep their values through a reopen. */
  @Test
  public void putsAndReopen() throws Exception {
    // Putting alice again replaces her involvement 1 with 3 and returns the stored entry.
    assertEquals(3, fTask.putActInvolvedUser(fUsers.getUser("alice"), 3).getActUserInvolvements());
    assertEquals(SrcFeatureIds.getSrcId(fRoot.findNodeByUri("/f.xml")), fTask.putActTouchedContent(fRoot.findNodeByUri("/f.xml")).getActTouchedSrcId());
    fTask.setActStage(ActStage.completed);
    fTask.setActTitle("Review");
    for (IActInvolvedUser vUser : fTask.getActInvolvedUsers()) vUser.setActUserInvolvements(4);
    String vUri = ((ISrcNode) fTask).getSrcUri();
    // A second open reads workspace w back, so the asserts check values kept through the reopen.
    ISrcNode vRoot = open(null).getWspDefinition("w").getSrcRootGen();
    ISrcTask vTask = (ISrcTask) vRoot.findNodeByUri(vUri);
    assertEquals(ActStage.completed, vTask.getActStage());
    assertEquals(4, vTask.getActInvolvedUser("alice").getActUserInvolvements());
    assertEquals(4, vTask.getActInvolvedUser("team").getActUserInvolvements());
    ValueTask vValue = vRoot.findNodeByUri(vUri).getAspect(StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE).getMasterValue().getExtension(WspOdbTypes.TASK);
    // The forDuplicate copy is compared with vValue below.
    ValueTask vCopy = vValue.copy(null, CopyObjective.forDuplicate);
    assertFalse(vValue.getWspScId().isEmpty());
    // Title and sc id are joined in one string, so the check holds when the copy has title Review
    // and the same sc id as vValue.
    assertEquals("Review " + vValue.getWspScId(), vCopy.getActTitle() + " " + vCopy.getWspScId());
  }
}
