package eu.velvevo.orient.tools.rebuild;

import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OCluster;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Rebuilds the data derived from the records of a database: the managers are prepared (indexes
 * cleared), then every value of every struct record rebuilds its reverse links and index entries.
 */
public class Rebuild implements Callable<Void>, IValueVisitor {

  /** Stages of a rebuild, in run order. */
  public static enum RebuildStage {prepareManagers, rebuildValues}

  protected IDbDriver fDbDriver;
  protected List<String> fClusterNames;
  protected RebuildStage fCurrentStage;
  protected IRecordStruct<IValue<?>> fCurrentRecord;

  public void setDbDriver(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
  }

  /**
   * Must be called before call(): resets the state and takes the clusters to browse.
   */
  public void initRebuild() {
    fCurrentStage = null;
    fCurrentRecord = null;
    fClusterNames = new ArrayList<String>();
    for (OCluster vCluster : fDbDriver.getStorage().getClusterInstances()) {
      fClusterNames.add(vCluster.getName());
    }
  }

  /**
   * Errors are thrown to the caller.
   */
  @Override
  public Void call() {
    if (fClusterNames == null)
      throw LogMgr.newException("initRebuild() not called before start rebuild.");
    IDatabase vDb = fDbDriver.acquireDatabase();
    try {
      fCurrentStage = RebuildStage.prepareManagers;
      for (String vName : fDbDriver.listManagers()) {
        IDbManager vMgr = vDb.getManager(vName);
        IRebuildManagerAdapter vAdapter = vMgr != null ? vMgr.getAdapted(IRebuildManagerAdapter.class) : null;
        if (vAdapter != null) vAdapter.rebuildManager(this, vMgr);
      }
      fCurrentStage = RebuildStage.rebuildValues;
      for (String vCluster : fClusterNames) {
        ORecordIteratorCluster<ORecordInternal<?>> vIt = vDb.browseCluster(vCluster);
        while (vIt.hasNext()) {
          ORecordInternal<?> vRecord = vIt.next();
          // Unpinned so that the whole database does not stay in the cache.
          vRecord.unpin();
          if (vRecord instanceof IRecordStruct.IRecordStructInternal) {
            fCurrentRecord = (IRecordStruct<IValue<?>>)vRecord;
            ((IRecordStruct.IRecordStructInternal)vRecord).accept(this);
          }
        }
      }
    } finally {
      fCurrentStage = null;
      fCurrentRecord = null;
      vDb.close();
    }
    return null;
  }

  /** Runs the IRebuildValueAdapter of the value and of its struct. */
  @Override
  public Result visitValue(IValue<?> pValue) {
    IRebuildValueAdapter vAdapter = pValue.getAdapted(IRebuildValueAdapter.class);
    if (vAdapter != null) vAdapter.rebuildValue(this, pValue);
    if (pValue.getStruct() instanceof IRebuildValueAdapter) ((IRebuildValueAdapter)pValue.getStruct()).rebuildValue(this, pValue);
    return Result.gotoNext;
  }

  public RebuildStage getCurrentStage() {
    return fCurrentStage;
  }

  public IRecordStruct<IValue<?>> getCurrentRecord() {
    return fCurrentRecord;
  }
}
