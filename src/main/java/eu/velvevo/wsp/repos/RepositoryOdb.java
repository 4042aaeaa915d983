package eu.velvevo.wsp.repos;

import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.pack.PackMgr;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.wspsvc.WspSvcBase;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.wsp.IHistoController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.histo.HistoController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Repository over a database: each workspace is a root record of cluster "roots" named by the workspace code,
 * holding its title, description and properties. Needs the thread-local database of the driver.
 */
public class RepositoryOdb extends HRepositoryFs2 implements IRepository {

  protected final IWUnivers fUniverse;
  protected final IDbDriver fDbDriver;
  protected IHistoController fHistoController = new HistoController();
  protected IHistoController fHistoControllerPrivateFolder = new HistoController();
  protected final Collection<IItemType> fItemTypes = new ArrayList<>();
  /** Definitions by code, read from the database on first use. */
  protected Map<String, OdbWspDefinition> fWspDefs;
  protected final Map<String, IHWorkspace> fWsps = new HashMap<>();
  protected PackMgr fPackMgr;
  /** Services of which each workspace opened gets its own clone. */
  protected final Collection<WspSvcBase> fWspSvcs = new ArrayList<>();
  /** Workspaces {code, title, folder} created, with the files of the folder, when first read and missing. */
  protected final Collection<String[]> fWspImports = new ArrayList<>();

  public RepositoryOdb(IWUnivers pUniverse, IDbDriver pDbDriver, IHistoController pHistoController, IHistoController pHistoControllerPrivateFolder) {
    fUniverse = pUniverse;
    fDbDriver = pDbDriver;
    if (pHistoController != null) fHistoController = pHistoController;
    if (pHistoControllerPrivateFolder != null) fHistoControllerPrivateFolder = pHistoControllerPrivateFolder;
  }

  @Override
  public IWUnivers getUniverse() {
    return fUniverse;
  }

  /** Item types of the workspaces opened. */
  public Collection<IItemType> getItemTypes() {
    return fItemTypes;
  }

  public Collection<WspSvcBase> getWspSvcs() {
    return fWspSvcs;
  }

  /** Packs stored in the folder "packs" of the database storage. */
  @Override
  public synchronized PackMgr getPackMgr() {
    if (fPackMgr == null) fPackMgr = new PackMgr(new File(((OStorageLocal) fDbDriver.getThreadLocalDatabase().getStorage()).getStoragePath(), "packs"));
    return fPackMgr;
  }

  @Override
  public RepositoryOdb getWspProvider() {
    return this;
  }

  @Override
  public synchronized IHWorkspace getWsp(String pWspCode, boolean pLoad) throws Exception {
    IHWorkspace vWsp = fWsps.get(pWspCode);
    if (vWsp == null && pLoad) {
      OdbWspDefinition vDef = getWspDefinition(pWspCode);
      if (vDef != null) {
        vWsp = new HWorkspaceFs(vDef, fItemTypes);
        vDef.addListener((HWorkspaceFs) vWsp);
        for (WspSvcBase vSvc : fWspSvcs) vSvc.linkToWsp((IHWorkspace.IWorkspaceInternal) vWsp);
        fWsps.put(pWspCode, vWsp);
      }
    }
    return vWsp;
  }

  @Override
  public synchronized OdbWspDefinition getWspDefinition(String pWspCode) {
    return xGetWspDefs().get(pWspCode);
  }

  /** The workspaces, in order of creation. */
  @Override
  public synchronized Iterator<IWspDefinition> iterator() {
    return new ArrayList<IWspDefinition>(xGetWspDefs().values()).iterator();
  }

  /** Creates the workspace pWspCode; pProperties values are primitive (String, Long...). */
  public synchronized OdbWspDefinition createWsp(String pWspCode, String pTitle, String pDescription, Map<String, Object> pProperties) throws Exception {
    if (getWspDefinition(pWspCode) != null) throw LogMgr.newException("Workspace '" + pWspCode + "' already exists.");
    IDatabase vDb = fDbDriver.getThreadLocalDatabase();
    IRecordStruct<IValue<?>> vRec = vDb.newRecord("roots");
    vDb.begin();
    try {
      IValueSrcContent<?> vRoot = (IValueSrcContent<?>) WspOdbTypes.SRC_CONTENT_ID.toValue(pWspCode, vRec);
      vRec.setValue(vRoot);
      vRoot.setContentStatus(2);
      vRoot.updateLastModif();
      ValueWsp vWsp = vRoot.getOrCreateExtension(WspOdbTypes.WSP);
      vWsp.setTitle(pTitle);
      vWsp.setDescription(pDescription);
      if (pProperties != null) vWsp.getOrCreateProperties().putAllPojo(pProperties);
      vRoot.getExtension(WspOdbTypes.SCID).getScId();
      vDb.enforceRid(vRec);
      vDb.save(vRec);
    } catch (Exception e) {
      vDb.rollback();
      throw e;
    }
    vDb.commit();
    return xAddWspDef(pWspCode, vRec);
  }

  protected Map<String, OdbWspDefinition> xGetWspDefs() {
    if (fWspDefs == null) {
      fWspDefs = new LinkedHashMap<>();
      try {
        for (ORecordInternal<?> vRec : fDbDriver.getThreadLocalDatabase().browseCluster("roots")) {
          Object vValue = ((IRecordStruct<?>) vRec).getValue();
          if (vValue instanceof IValueSrcContent && ((IValueSrcContent<?>) vValue).getExtension(WspOdbTypes.WSP) != null) {
            xAddWspDef(((IValueSrcContent<?>) vValue).getContentName(), (IRecordStruct<?>) vRec);
          }
        }
      } catch (RuntimeException e) {
        // Read again on the next use (e.g. no database session in this thread).
        fWspDefs = null;
        throw e;
      }
      for (String[] vImport : fWspImports) if (!fWspDefs.containsKey(vImport[0])) xImportWsp(vImport);
    }
    return fWspDefs;
  }

  /** Creates the workspace pImport {code, title, folder}; the files of the folder are saved in it as items. */
  protected void xImportWsp(String[] pImport) {
    try {
      List<ISrcNode> vFroms = FsMiniFactory.newNodeFromCanonicalFile(new File(pImport[2]).getCanonicalFile(), true).listChildrenNodes(null);
      if (vFroms == null) throw LogMgr.newException("Folder '" + pImport[2] + "' not found.");
      createWsp(pImport[0], pImport[1], null, null);
      ISrcNode vRoot = getWsp(pImport[0], true).findNodeByUri("");
      // The workspace is empty: no target exists, no behaviour is asked for.
      for (ISrcNode vFrom : vFroms) SrcFeatureCopyMove.copy(vFrom, vRoot.findNodeChild(vFrom.getContentName()), null);
    } catch (Exception e) {
      LogMgr.publishException(e, "Import of the workspace '%s' failed.", pImport[0]);
    }
  }

  protected OdbWspDefinition xAddWspDef(String pWspCode, IRecordStruct<?> pRootRec) {
    OdbWspDefinition vDef = new OdbWspDefinition(pWspCode, fDbDriver, pRootRec.getIdentity().copy(), fHistoController, fHistoControllerPrivateFolder);
    fWspDefs.put(pWspCode, vDef);
    return vDef;
  }
}
