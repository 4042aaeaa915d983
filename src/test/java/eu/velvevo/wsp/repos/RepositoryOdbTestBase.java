package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove.IfTargetExist;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.wspodb.config.WspDbDriverLoader;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * Base of the workspace tests: the repository element of conf/universe.xml read by its loader, on a database of
 * WspDbDriverLoader in a temporary folder.
 */
public abstract class RepositoryOdbTestBase {
  @Rule
  public TemporaryFolder fTmp = new TemporaryFolder();
  protected DbDriver fDriver;
  /** The workspace "w" of wsp(). */
  protected OdbWspDefinition fDef;

  /** (Re)opens the database and loads the repository, with pHisto in place of the histoController element if not null. */
  protected RepositoryOdb open(String pHisto) throws Exception {
    close();
    fDriver = WspDbDriverLoader.createWspDbDriver("wspTest", "local:" + fTmp.getRoot() + "/db");
    DbDriverProvider.registerDbDriver(fDriver);
    fDriver.openThreadLocalDatabase();
    String vConf = Files.readString(Paths.get("conf/universe.xml")).replaceFirst("(?s).*(<service loader=\"eu.velvevo.wsp.repos.SvcRepositoryOdbLoader\".*?</service>).*", "$1");
    vConf = vConf.replace("orientDbDriver=\"wsp\"", "orientDbDriver=\"wspTest\"");
    if (pHisto != null) vConf = vConf.replaceFirst("<histoController .*?/>", pHisto);
    Universe vUniverse = new Universe();
    SvcRepositoryOdbLoader vLoader = new SvcRepositoryOdbLoader();
    vLoader.initLoader(vUniverse, null);
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    vFactory.newSAXParser().parse(new InputSource(new StringReader(vConf)), vLoader);
    user("bob");
    return ((SvcRepositoryOdb) vUniverse.getService("repository")).getRepository();
  }

  /** Opens the repository with a new workspace "w" (fDef), returned. */
  protected IHWorkspace wsp() throws Exception {
    RepositoryOdb vRepos = open(null);
    fDef = vRepos.createWsp("w", "W", null, null);
    return vRepos.getWsp("w", true);
  }

  @After
  public void close() {
    if (fDriver == null) return;
    fDriver.closeThreadLocalDatabase();
    fDriver.close();
    fDriver = null;
    ThreadUser.setUser(null);
  }

  /** Sets the user of the thread, a user of account pAccount. */
  protected static void user(String pAccount) {
    ThreadUser.setUser((IUser) Proxy.newProxyInstance(IUser.class.getClassLoader(), new Class[] {IUser.class}, (p, m, a) -> m.getName().equals("getAccount") ? pAccount
        : m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == a[0] : m.getReturnType() == boolean.class ? (Object) false : null));
  }

  /** Copy/move behaviour giving pIfExist when the target exists. */
  protected static SrcFeatureCopyMove.IIfTargetExistBehavior ifExist(IfTargetExist pIfExist) {
    return new SrcFeatureCopyMove.IIfTargetExistBehavior() {
      public IfTargetExist onTargetExist(ISrcNode pFrom, ISrcNode pTo, int pStatus) {
        return pIfExist;
      }

      public ISrcNode getNewTarget(ISrcNode pFrom, ISrcNode pTo, int pStatus) {
        return null;
      }
    };
  }
}
