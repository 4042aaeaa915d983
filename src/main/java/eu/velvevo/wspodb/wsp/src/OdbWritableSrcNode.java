/*
 * Live writable node of a workspace tree. Create, remove, copy and move delegate to a stateless
 * node inside xUpdate, a transaction run through OptimisticUpdateAbstract and followed by clearing
 * the thread's retained objects, and then notify the workspace listeners. Written content is only
 * saved when its stream is closed. Before content is replaced by a write or a copy, xNewHistoEntry
 * may push the old content onto a linked chain of history records hanging off the live record. The
 * stateless node comes from the pending edit session, then from the retained objects of the
 * thread, then from a walk down from the root record.
 */
package eu.velvevo.wspodb.wsp.src;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.history.IHistoryNodeAspect;
import com.velvevo.src.feature.history.ITrashedNodesAspect;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoRoot;
import eu.velvevo.wspodb.wsp.IHistoController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Live node of a tree of the workspace: each change runs in its own transaction, keeps the replaced content as a
 * history entry (by the rules of the history controller) and is dispatched to the listeners of the workspace.
 */
public abstract class OdbWritableSrcNode extends OdbWspSrcNodeAbstract implements ITrashedNodesAspect, IHistoryNodeAspect {

  public OdbWritableSrcNode(OdbWspDefinition pWspDefinition, String pUri) {
    super(pWspDefinition, pUri);
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
    // Both the trash and history aspects are answered by this node itself; other aspects go to the
    // base.
    if (pDefinition == ITrashedNodesAspect.TYPE || pDefinition == IHistoryNodeAspect.TYPE) return (T) this;
    return super.getAspect(pDefinition);
  }

  /** The node in an edit session, else the one retained in the thread database, else resolved from the root. */
  @Override
  protected StatelessSrcNode getStatelessNode() throws Exception {
    StatelessSrcNode vResult = fWspDefinition.getPendingSession(this);
    if (vResult != null) return vResult;
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    // The retained objects are keyed by this node, so one resolution is reused within the thread
    // until a commit in xUpdate or a restore clears the map.
    vResult = (StatelessSrcNode) vDb.getRetainedObjects().get(this);
    if (vResult != null) return vResult;
    IValueSrcContent<?> vRootValue = vDb.loadValue(fWspDefinition.getRootRid());
    // The root is wrapped with a null parent, then the uri is resolved down the tree.
    vResult = (StatelessSrcNode) fWspDefinition.createStatelessSrcContentFromValue(vRootValue).setNodeLnkParent(null).findNodeByUri(fUri);
    vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }

  protected IHistoController getHistoController() {
    return fWspDefinition.getHistoController();
  }

  /** Runs pTask in a transaction (retried on conflict), then releases the retained objects. */
  protected <V> V xUpdate(Callable<V> pTask) throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vDb.begin();
    V vResult;
    try {
      // OptimisticUpdateAbstract may run execute again on a conflict, so pTask must tolerate being
      // run more than once; ContentOutputStream.close depends on this.
      vResult = new OptimisticUpdateAbstract<V>(vDb) {
        @Override
        protected V execute() throws Exception {
          return pTask.call();
        }
      }.call();
    } catch (Exception e) {
      // On failure the transaction is rolled back and the retained objects are left as they are;
      // only a commit clears them.
      vDb.rollback();
      throw e;
    }
    vDb.commit();
    // Drops the nodes cached during the transaction, so the next getStatelessNode reads the saved
    // state again.
    vDb.getRetainedObjects().clear();
    return vResult;
  }

  /**
   * Keeps the current content of the file pNode as the newest entry of its history chain, if the controller wants
   * one. Call before the content is replaced.
   */
  protected void xNewHistoEntry(StatelessSrcNode pNode) {
    IHistoController vCtrl = getHistoController();
    IValueSrcContent<?> vLive = pNode.getWritableValue(true);
    ValueBlob vContent = vLive.getContent();
    // No entry is made without a controller, for a content status other than 1, without stored
    // content, or when the controller declines. isHistoEntryWanted is checked last, since it may
    // trim the chain.
    if (vCtrl == null || pNode.getContentStatus() != 1 || vContent == null || !vContent.isExist() || !vCtrl.isHistoEntryWanted(pNode)) return;
    IRecordStruct<IValueSrcContent<?>> vHistoRec = vCtrl.newHistoEntry(pNode, fWspDefinition);
    IValueSrcContent<?> vHisto = vHistoRec.getValue();
    IDatabase vDb = vLive.getDb();
    // The new entry gets its rid before any link to it is set.
    vDb.enforceRid(vHistoRec);
    vHisto.getOrCreateExtension(WspOdbTypes.LINK_LIVESRC).setLinked(vLive.getMainRecord());
    ValueHistoRoot vRoot = vLive.getOrCreateExtension(WspOdbTypes.HISTO_ROOT);
    // The HISTO_ROOT of the live record links to the newest entry, and each entry links to the
    // next older one. With the chain live→H2→H1, a new H3 gets its older link set to H2 and the
    // root link moves to H3, giving live→H3→H2→H1 with the count going from 2 to 3.
    IValueLink.IValueLinkInternal vOlder = vRoot.getOrCreateOlderEntry();
    // For the first entry the root link is not yet valid, so that entry gets no older link.
    if (vOlder.getLinkedId().isValid()) vHisto.getOrCreateExtension(WspOdbTypes.LINK_OLDER_HISTO).setLinked(vOlder.getLinked());
    vDb.save(vHistoRec);
    // The previous newest entry moves down the chain: it must not be deleted as a replaced slave.
    vOlder.setLinkedIsSlaveForNextSave(false);
    vOlder.setLinked(vHistoRec);
    vRoot.setCountEntries(vRoot.getCountEntries() + 1);
  }

  @Override
  public boolean createAsFile() throws Exception {
    boolean vResult = xUpdate(() -> getStatelessNode().createAsFile());
    // Creating a file reports changed content (true); creating a folder and removing report false.
    fWspDefinition.dispatchSrcContentChanged(this, true);
    return vResult;
  }

  @Override
  public boolean createAsFolder() throws Exception {
    boolean vResult = xUpdate(() -> getStatelessNode().createAsFolder());
    fWspDefinition.dispatchSrcContentChanged(this, false);
    return vResult;
  }

  @Override
  public boolean removeSrc() throws Exception {
    boolean vResult = xUpdate(() -> getStatelessNode().removeSrc());
    fWspDefinition.dispatchSrcContentChanged(this, false);
    return vResult;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    StatelessSrcNode vNode = getStatelessNode();
    OutputStream vOut = vNode.newOutputStream(pEnsureBuffered);
    // A null stream is returned unwrapped; otherwise the history entry and the save happen only
    // when the stream is closed.
    return vOut == null ? null : new ContentOutputStream(vOut, vNode);
  }

  /** On close, keeps the history entry and saves the new content in a transaction. */
  protected class ContentOutputStream extends FilterOutputStream {
    protected final StatelessSrcNode fNode;

    protected ContentOutputStream(OutputStream pOut, StatelessSrcNode pNode) {
      super(pOut);
      fNode = pNode;
    }

    @Override
    public void write(byte[] pB, int pOff, int pLen) throws IOException {
      // Forwards the whole array in one call; FilterOutputStream would otherwise write it byte by
      // byte.
      out.write(pB, pOff, pLen);
    }

    @Override
    public void close() throws IOException {
      // Holder that the lambda can set: null on the first run, then the blob obtained by that run.
      ValueBlob[] vBlob = new ValueBlob[1];
      try {
        // A retry (conflict) writes the content already stored into the node reloaded.
        xUpdate(() -> {
          if (vBlob[0] == null) {
            // The history entry is taken before the blob is fetched and the wrapped stream is
            // closed, so it holds the content as it was before this write.
            xNewHistoEntry(fNode);
            vBlob[0] = fNode.getWritableValue(true).getOrCreateContent();
            super.close();
          } else {
            // fNode is not reused on a retry: the node is resolved again and gets its own history
            // entry before the blob is written into it.
            StatelessSrcNode vNode = getStatelessNode();
            xNewHistoEntry(vNode);
            vNode.writeFrom(vBlob[0]);
          }
          return null;
        });
      } catch (IOException | RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
      // Listeners are told only after the commit succeeds; an exception above skips this.
      fWspDefinition.dispatchSrcContentChanged(OdbWritableSrcNode.this, true);
    }
  }

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    xUpdate(() -> {
      StatelessSrcNode vNode = getStatelessNode();
      // A copy keeps a history entry of the target, while moveFrom makes none.
      xNewHistoEntry(vNode);
      vNode.copyFrom(pFrom, pIfTargetExist, pOptions);
      return null;
    });
    fWspDefinition.dispatchSrcContentChanged(this, true);
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    xUpdate(() -> {
      getStatelessNode().moveFrom(pFrom, pIfTargetExist, pOptions);
      return null;
    });
    fWspDefinition.dispatchSrcContentChanged(this, true);
  }

  /** Removed children of this node, oldest change first. */
  @Override
  public List<ISrcNode> getTrashedNodes() throws Exception {
    List<StatelessSrcNode> vTrashed = new ArrayList<>();
    getStatelessNode().getTrashedNodes(vTrashed);
    List<ISrcNode> vResult = new ArrayList<>(vTrashed.size());
    for (StatelessSrcNode vNode : vTrashed) {
      vResult.add(createWspSrcNode(buildSpecialSrcUriTrash(vNode)));
    }
    // The order comes from COMPARATOR_LASTMODIF, not from the order in which the stateless node
    // listed the nodes.
    vResult.sort(COMPARATOR_LASTMODIF);
    return vResult;
  }

  @Override
  public ISrcNode getTrashedNode(String pRefUri) throws Exception {
    return createWspSrcNode(pRefUri);
  }

  /** History entries of this node, oldest first. */
  @Override
  public List<ISrcNode> getHistoryNodes() throws Exception {
    List<ISrcNode> vResult = new ArrayList<>();
    StatelessSrcNode vNode = getStatelessNode();
    // Without a HISTO_ROOT on the live value there is no chain, and the list is empty.
    ValueHistoRoot vRoot = vNode.getWritableValue(true).getExtension(WspOdbTypes.HISTO_ROOT);
    IValueLink vLink = vRoot != null ? vRoot.getOlderEntry() : null;
    // Walks from the newest entry to older ones until a link is absent or invalid; the sort below
    // then sets the returned order.
    while (vLink != null && vLink.getLinkedId().isValid()) {
      IValueSrcContent<?> vHisto = (IValueSrcContent<?>) vLink.getLinked().getValue();
      vResult.add(new OdbHistorySrcNode(fWspDefinition, buildSpecialSrcUriHisto(vNode, vHisto, vNode.getContentName()), new StatelessSrcNode(vHisto), vNode));
      vLink = vHisto.getExtension(WspOdbTypes.LINK_OLDER_HISTO);
    }
    vResult.sort(COMPARATOR_LASTMODIF);
    return vResult;
  }

  @Override
  public ISrcNode getHistoryNode(String pRefUri) throws Exception {
    return createWspSrcNode(pRefUri);
  }
}
