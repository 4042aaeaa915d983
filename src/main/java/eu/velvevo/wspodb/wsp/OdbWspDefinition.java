package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drv.SrcFeatureDrv;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskMgr;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.act.OdbWspSrcAnnot;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Workspace stored in a database: its root record, the nodes over it, the edit sessions of the nodes and the
 * events of their changes.
 */
public class OdbWspDefinition implements IWspDefinition, ISrcTaskMgr {

  /** Listener of the changes made through the nodes of the workspace. */
  public interface IOdbWspListener {
    /** pWithContent: the binary content changed, not only the tree or the status. */
    public void onSrcContentChanged(OdbWspSrcNodeAbstract pNode, boolean pWithContent);

    public void onSrcMetaChanged(OdbWspSrcNodeAbstract pNode);
  }

  protected final String fWspCode;
  protected final IDbDriver fDbDriver;
  protected final ORID fRootRid;
  protected IHistoController fHistoController;
  protected IHistoController fHistoControllerPrivateFolder;
  protected boolean fExternalItemsAllowed = true;

  /** Stateless node of each node in an edit session (startUpdateFields to endUpdateFields). */
  protected final Map<OdbWspSrcNodeAbstract, StatelessSrcNode> fPendingSessions = Collections.synchronizedMap(new IdentityHashMap<>());

  protected final List<IOdbWspListener> fListeners = new CopyOnWriteArrayList<>();

  public OdbWspDefinition(String pWspCode, IDbDriver pDbDriver, ORID pRootRid, IHistoController pHistoController, IHistoController pHistoControllerPrivateFolder) {
    fWspCode = pWspCode;
    fDbDriver = pDbDriver;
    fRootRid = pRootRid;
    fHistoController = pHistoController;
    fHistoControllerPrivateFolder = pHistoControllerPrivateFolder;
  }

  @Override
  public String getWspCode() {
    return fWspCode;
  }

  @Override
  public ISrcNode getSrcRootGen() {
    return new OdbWspSrcNode(this, "");
  }

  @Override
  public boolean isIdAware() {
    return true;
  }

  public IDbDriver getDbDriver() {
    return fDbDriver;
  }

  /** Rid of the root record (cluster "roots") of the workspace. */
  public ORID getRootRid() {
    return fRootRid;
  }

  public boolean isExternalItemsAllowed() {
    return fExternalItemsAllowed;
  }

  public IHistoController getHistoController() {
    return fHistoController;
  }

  public IHistoController getHistoControllerPrivateFolder() {
    return fHistoControllerPrivateFolder;
  }

  /** True for the field keys that the stateless nodes fill (keys compared by identity). */
  public boolean isFieldInStateless(String pDataKey) {
    return pDataKey == SrcFeatureFields.DATAKEY_MODIFICATIONUSER || pDataKey == SrcFeatureLifeCycle.DATAKEY_LCSTATE || pDataKey == SrcFeatureLifeCycle.DATAKEY_LCDT
        || pDataKey == SrcFeatureLifeCycle.DATAKEY_LCBY || pDataKey == SrcFeatureDrv.DATAKEY_DRV_STATE || pDataKey == SrcFeatureDrv.DATAKEY_DRV_STATE_FORCED
        || pDataKey == SrcFeatureDrv.DATAKEY_DRV_AXISDEFAULTCONTENT;
  }

  /** A task node for a value holding a task, else a node with id; its parent is not set. */
  public StatelessSrcNode createStatelessSrcContentFromValue(IValue<?> pValue) {
    IValueSrcContent<?> vValue = (IValueSrcContent<?>) pValue;
    return vValue.getExtension(WspOdbTypes.TASK) != null ? new StatelessSrcAnnot(vValue) : new StatelessSrcNodeId(vValue);
  }

  /** The task is a record of cluster "roots" outside the tree, reached by its uri /~annot/&lt;scId&gt;/&lt;pName&gt;. */
  @Override
  public ISrcTask createTask(String pName) throws Exception {
    IDatabase vDb = fDbDriver.getThreadLocalDatabase();
    IRecordStruct<IValue<?>> vRec = vDb.newRecord("roots");
    IValueSrcContent<?> vTask = (IValueSrcContent<?>) WspOdbTypes.SRC_CONTENT_ID.toValue(pName, vRec);
    vDb.begin();
    try {
      vRec.setValue(vTask);
      vTask.setContentStatus(1);
      vTask.getOrCreateExtension(WspOdbTypes.TASK).setWspScId(((IValueSrcContent<?>) vDb.loadValue(fRootRid)).getExtension(WspOdbTypes.SCID).getScId());
      vTask.getExtension(WspOdbTypes.SCID).getScId();
      vDb.save(vRec);
    } catch (Exception e) {
      vDb.rollback();
      throw e;
    }
    vDb.commit();
    return new OdbWspSrcAnnot(this, new StatelessSrcAnnot(vTask));
  }

  public void startPendingSession(OdbWspSrcNodeAbstract pNode, StatelessSrcNode pStatelessNode) {
    fPendingSessions.put(pNode, pStatelessNode);
  }

  /** @return the stateless node of the session ended, null if none. */
  public StatelessSrcNode endPendingSession(OdbWspSrcNodeAbstract pNode) {
    return fPendingSessions.remove(pNode);
  }

  public StatelessSrcNode getPendingSession(OdbWspSrcNodeAbstract pNode) {
    return fPendingSessions.get(pNode);
  }

  public void addListener(IOdbWspListener pListener) {
    fListeners.add(pListener);
  }

  public void dispatchSrcContentChanged(OdbWspSrcNodeAbstract pNode, boolean pWithContent) {
    for (IOdbWspListener vListener : fListeners) {
      vListener.onSrcContentChanged(pNode, pWithContent);
    }
  }

  public void dispatchSrcMetaChanged(OdbWspSrcNodeAbstract pNode) {
    for (IOdbWspListener vListener : fListeners) {
      vListener.onSrcMetaChanged(pNode);
    }
  }
}
