/*
 * Exposes an act or task record as a workspace source node: reads are forwarded to a
 * StatelessSrcAnnot, and writes run inside a transaction on the thread-local database.
 * getStatelessNode finds that stateless object in a pending session of the workspace, then in the
 * database's retained-objects map keyed by this node, and only then loads it by the id taken from
 * the URI, caching it in that map. Each write begins a transaction, runs the change through
 * OptimisticUpdateAbstract, rolls back and rethrows on failure, then commits and clears the
 * retained objects so later reads reload fresh state. Involved users are handed out wrapped in
 * OdbInvolvedUser so their updates follow the same transactional path.
 */
package eu.velvevo.wspodb.wsp.act;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.act.IActInvolvedUser;
import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.tasks.ISrcTask;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class OdbWspSrcAnnot extends OdbWspSrcNodeAbstract implements ISrcTask {

  public OdbWspSrcAnnot(OdbWspDefinition pWspDefinition, String pUri) {
    super(pWspDefinition, pUri);
  }

  /**
   * Builds the URI from the writable value of the given annot and seeds the retained-objects map
   * with that annot, so the first getStatelessNode call on this thread reuses it instead of
   * loading it again by id.
   */
  public OdbWspSrcAnnot(OdbWspDefinition pWspDefinition, StatelessSrcAnnot pStatelessAnnot) {
    super(pWspDefinition, buildSpecialSrcUriAnnot(pStatelessAnnot.getWritableValue(true)));
    fWspDefinition.getDbDriver().getThreadLocalDatabase().getRetainedObjects().put(this, pStatelessAnnot);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
    // Task aspect requests are answered with this node itself, since it implements ISrcTask; every
    // other aspect goes to the base class.
    if (pDefinition == ISrcTask.TYPE) return (T) this;
    return super.getAspect(pDefinition);
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    StatelessSrcNode vStatelessSrcNode = getStatelessNode();
    OutputStream vOut = vStatelessSrcNode.newOutputStream(pEnsureBuffered);
    return vOut == null ? null : new ContentOutputStream(vOut, vStatelessSrcNode);
  }

  /**
   * Forwards writes unchanged; only close adds work, storing the content once every byte has been
   * written.
   */
  protected final class ContentOutputStream extends FilterOutputStream {
    protected final StatelessSrcNode fStatelessSrcNode;

    protected ContentOutputStream(OutputStream pOut, StatelessSrcNode pStatelessSrcNode) {
      super(pOut);
      fStatelessSrcNode = pStatelessSrcNode;
    }

    @Override
    public void write(final byte pB[]) throws IOException {
      out.write(pB);
    }

    @Override
    public void write(final byte pB[], final int pOff, final int pLen) throws IOException {
      out.write(pB, pOff, pLen);
    }

    @Override
    public void close() throws IOException {
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
      vDb.begin();
      try {
        new OptimisticUpdateAbstract<Void>(vDb) {
          // Holds the blob captured on the first run of execute; null until that run.
          ValueBlob fValueBlob = null;

          @Override
          protected Void execute() throws Exception {
            // On the first run the writable blob is captured and the underlying stream closed,
            // which finishes writing it; on a rerun the stream is already closed, so the captured
            // blob is written again into the node getStatelessNode returns at that point.
            if (fValueBlob == null) {
              fValueBlob = fStatelessSrcNode.getWritableValue(true).getContent();
              ContentOutputStream.super.close();
            } else {
              getStatelessNode().writeFrom(fValueBlob);
            }
            return null;
          }
        }.call();
      } catch (IOException e) {
        vDb.rollback();
        throw e;
      } catch (Exception e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      // Clearing the retained objects after commit drops this thread's cached stateless nodes, so
      // the next access reloads them from the database.
      vDb.getRetainedObjects().clear();
    }
  }

  @Override
  public boolean removeSrc() throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    boolean vResult;
    try {
      vDb.begin();
      vResult = new OptimisticUpdateAbstract<Boolean>(vDb) {
        @Override
        protected Boolean execute() throws Exception {
          return getStatelessNode().removeSrc();
        }
      }.call();
    } catch (Exception e) {
      vDb.rollback();
      // Unlike the setters, the exception is rethrown unwrapped, as this method declares throws
      // Exception.
      throw e;
    }
    vDb.commit();
    vDb.getRetainedObjects().clear();
    return vResult;
  }

  @Override
  protected StatelessSrcNode getStatelessNode() throws Exception {
    StatelessSrcNode vResult = fWspDefinition.getPendingSession(this);
    if (vResult != null) {
      return vResult;
    }
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vResult = (StatelessSrcNode) vDb.getRetainedObjects().get(this);
    if (vResult != null) {
      return vResult;
    }
    vResult = getStatelessNodeFromScId(extractScIdFromExtUri(fUri));
    vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }

  protected String extractScIdFromExtUri(String pSpecialSrcUri) {
    // Takes the second slash-separated segment: for "/a/id42/b" the first slash after index 0 is
    // at 2, so vStart is 3 and vEnd is 7, giving "id42". The URI needs a slash after the id,
    // otherwise vEnd is -1 and substring throws.
    final int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    final int vEnd = pSpecialSrcUri.indexOf('/', vStart);
    return pSpecialSrcUri.substring(vStart, vEnd);
  }

  protected StatelessSrcAnnot getStatelessAnnot() {
    // Turns the checked exception of getStatelessNode into an unchecked one so the interface
    // getters and setters, which declare none, can use it; the cast requires the stored node to be
    // a StatelessSrcAnnot.
    try {
      return (StatelessSrcAnnot) getStatelessNode();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void copyFrom(final ISrcNode pFrom, final SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, final Object... pOptions) throws Exception {
    throw new ScException("Not implemented");
  }

  @Override
  public void moveFrom(final ISrcNode pFrom, final SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, final Object... pOptions) throws Exception {
    throw new ScException("Not implemented");
  }

  @Override
  public boolean createAsFile() throws Exception {
    throw new ScException("Not implemented");
  }

  @Override
  public boolean createAsFolder() throws Exception {
    throw new ScException("Not implemented");
  }

  @Override
  public String getActId() {
    return getStatelessAnnot().getActId();
  }

  @Override
  public String getActTitle() {
    return getStatelessAnnot().getActTitle();
  }

  @Override
  public IAct.ActStage getActStage() {
    return getStatelessAnnot().getActStage();
  }

  @Override
  public Collection<IActInvolvedUser> getActInvolvedUsers() {
    // Each user is wrapped in OdbInvolvedUser so that setting its involvements runs in a
    // transaction; the result is a new ArrayList sized to the source, so changing it leaves the
    // annot's collection untouched.
    Collection<IActInvolvedUser> vSub = getStatelessAnnot().getActInvolvedUsers();
    Collection<IActInvolvedUser> vNewColl = new ArrayList<>(vSub.size());
    for (IActInvolvedUser vInvolvedUser : vSub) {
      vNewColl.add(new OdbInvolvedUser(this, vInvolvedUser));
    }
    return vNewColl;
  }

  @Override
  public IActInvolvedUser getActInvolvedUser(String pAccount) {
    IActInvolvedUser vInvolvedUser = getStatelessAnnot().getActInvolvedUser(pAccount);
    // An unknown account yields null rather than a wrapper around null.
    return vInvolvedUser != null ? new OdbInvolvedUser(this, vInvolvedUser) : null;
  }

  @Override
  public Collection<IActTouchedContent> getActTouchedContents() {
    // Touched contents are returned as the stateless annot gives them, without any wrapping.
    return getStatelessAnnot().getActTouchedContents();
  }

  @Override
  public IActTouchedContent getActTouchedContent(String pContentId) {
    return getStatelessAnnot().getActTouchedContent(pContentId);
  }

  @Override
  public long getDeadline() {
    return getStatelessAnnot().getDeadline();
  }

  @Override
  public long getExecutionDt() {
    return getStatelessAnnot().getExecutionDt();
  }

  @Override
  public String getCompletedBy() {
    return getStatelessAnnot().getCompletedBy();
  }

  @Override
  public void setActStage(final IAct.ActStage pStage) {
    // This setter and every setter or put/remove below share one pattern: begin, run the change
    // through OptimisticUpdateAbstract, roll back and rethrow wrapped on any failure, then commit
    // and clear the retained objects so the next read reloads the annot.
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected Void execute() throws Exception {
          // The annot is fetched inside execute rather than once outside, so any rerun goes
          // through the lookup again.
          getStatelessAnnot().setActStage(pStage);
          return null;
        }
      }.call();
    } catch (Exception e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    vDb.getRetainedObjects().clear();
  }

  @Override
  public void setActTitle(final String pTitle) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected Void execute() throws Exception {
          getStatelessAnnot().setActTitle(pTitle);
          return null;
        }
      }.call();
    } catch (Exception e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    vDb.getRetainedObjects().clear();
  }

  @Override
  public void setExecutionDt(final long pDt) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected Void execute() throws Exception {
          getStatelessAnnot().setExecutionDt(pDt);
          return null;
        }
      }.call();
    } catch (Exception e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    vDb.getRetainedObjects().clear();
  }

  @Override
  public void setDeadline(final long pDt) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected Void execute() throws Exception {
          getStatelessAnnot().setDeadline(pDt);
          return null;
        }
      }.call();
    } catch (Exception e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    vDb.getRetainedObjects().clear();
  }


  @Override
  public void setCompletedBy(final String pBy) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected Void execute() throws Exception {
          getStatelessAnnot().setCompletedBy(pBy);
          return null;
        }
      }.call();
    } catch (Exception e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    vDb.getRetainedObjects().clear();
  }

  @Override
  public IActInvolvedUser putActInvolvedUser(final IUser pUser, final int pInvolvements) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    IActInvolvedUser vResult;
    try {
      vDb.begin();
      vResult = new OptimisticUpdateAbstract<IActInvolvedUser>(vDb) {
        @Override
        protected IActInvolvedUser execute() throws Exception {
          // The wrapper points back at this node, so later involvement changes on it use this
          // node's database and stateless annot.
          return new OdbInvolvedUser(OdbWspSrcAnnot.this, getStatelessAnnot().putActInvolvedUser(pUser, pInvolvements));
        }
      }.call();
    } catch (Exception e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    vDb.getRetainedObjects().clear();
    return vResult;
  }

  @Override
  public boolean removeActInvolvedUser(final String pAccountUser) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    Boolean vResult;
    try {
      vDb.begin();
      vResult = new OptimisticUpdateAbstract<Boolean>(vDb) {
        @Override
        protected Boolean execute() throws Exception {
          return getStatelessAnnot().removeActInvolvedUser(pAccountUser);
        }
      }.call();
    } catch (Exception e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    vDb.getRetainedObjects().clear();
    return vResult;
  }

  @Override
  public IActTouchedContent putActTouchedContent(final ISrcContent pContent) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    IActTouchedContent vResult;
    try {
      vDb.begin();
      vResult = new OptimisticUpdateAbstract<IActTouchedContent>(vDb) {
        @Override
        protected IActTouchedContent execute() throws Exception {
          return getStatelessAnnot().putActTouchedContent(pContent);
        }
      }.call();
    } catch (Exception e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    vDb.getRetainedObjects().clear();
    return vResult;
  }

  @Override
  public  boolean removeActTouchedContent(final String pContentId) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    Boolean vResult;
    try {
      vDb.begin();
      vResult = new OptimisticUpdateAbstract<Boolean>(vDb) {
        @Override
        protected Boolean execute() throws Exception {
          return getStatelessAnnot().removeActTouchedContent(pContentId);
        }
      }.call();
    } catch (Exception e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    vDb.getRetainedObjects().clear();
    return vResult;
  }

  /**
   * Lets OdbInvolvedUser reach the database driver of this node's workspace.
   */
  public OdbWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  @Override
  protected StatelessSrcNode fillField(IFieldsCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {

    // Keys are compared by reference, so only the IAct and ISrcTask constants themselves match,
    // not equal strings built elsewhere.
    if (pDataKey == IAct.DATAKEY_TITLE) {
      // The stateless node is loaded only when a key matches and is returned at the end, so a
      // caller filling several fields can pass it back in and load it just once.
      if (pStatelessNode == null) pStatelessNode = getStatelessNode();
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getActTitle());
    } else if (pDataKey == IAct.DATAKEY_STAGE) {
      if (pStatelessNode == null) pStatelessNode = getStatelessNode();
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getActStage());
    } else if (pDataKey == IAct.DATAKEY_INVOLVED_USERS) {
      if (pStatelessNode == null) pStatelessNode = getStatelessNode();
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getActInvolvedUsers());
    } else if (pDataKey == IAct.DATAKEY_TOUCHED_CONTENTS) {
      if (pStatelessNode == null) pStatelessNode = getStatelessNode();
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getActTouchedContents());
    } else if (pDataKey == IAct.DATAKEY_ID) {
      if (pStatelessNode == null) pStatelessNode = getStatelessNode();
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getActId());
    } else if (pDataKey == ISrcTask.DATAKEY_DEADLINE) {
      if (pStatelessNode == null) pStatelessNode = getStatelessNode();
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getDeadline());
    } else if (fWspDefinition.isFieldInStateless(pDataKey)) {
      if (pStatelessNode == null) pStatelessNode = getStatelessNode();
      pStatelessNode.fillField(pFieldsToCollect, pDataKey);
    }
    return pStatelessNode;
  }
}
