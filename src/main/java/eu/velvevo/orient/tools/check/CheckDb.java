/*
 * Walks every record of the selected clusters and hands each record-struct record to a
 * CheckDbVisitor that writes findings into a text report. Callers set the driver and optional
 * cluster pattern, call initCheck, then run or call, which fails if initCheck was skipped.
 * Progress counters, the current record and the error message can be read from another thread
 * while the check runs. A failure on one record is written to the report and the walk continues;
 * any other exception is kept in fErrorMsg instead of being thrown.
 */
package eu.velvevo.orient.tools.check;

import com.orientechnologies.common.profiler.OProfiler;
import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OCluster;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Executor réutilisable qui vérifie l'intégralité de la struct d'une base.
 */
public class CheckDb implements Runnable, Callable<Void> {

  /**
   * When this trace point is enabled, call() resets the OrientDB profiler, times the whole check
   * and publishes the profiler dump.
   */
  public static TracePoint sTrace = TraceMgr.register(CheckDb.class.getName(), null, true);

  // Paramètres
  protected IDbDriver fDbDriver;
  /**
   * Null selects all clusters; otherwise the whole name must match, e.g. "user.*" matches "users"
   * but not "myusers".
   */
  protected Pattern fClusterNames;
  protected Object[] fOptions;

  // Etat interne
  protected List<OCluster> fClusters;
  /**
   * Last record handed to the visitor; stays set after the check ends.
   */
  protected IRecordStruct<IValue<?>> fCurrentRecord;
  /**
   * Sum of the entry counts of the selected clusters taken in initCheck, so records added later
   * can make fStepsDone exceed it.
   */
  protected volatile int fTotalSteps;
  protected volatile int fStepsDone;
  protected StringBuilder fReport;
  /**
   * Null unless call() caught an exception; reset by initCheck.
   */
  protected volatile ILogMsg fErrorMsg;

  // Paramètres
  public IDbDriver getDbDriver() {
    return fDbDriver;
  }

  public Pattern getClusterNames() {
    return fClusterNames;
  }

  public Object[] getOptions() {
    return fOptions;
  }

  public void setDbDriver(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
  }

  public void setClusterNames(Pattern pClusterNames) {
    fClusterNames = pClusterNames;
  }

  public void setOptions(Object... pOptions) {
    fOptions = pOptions;
  }

  /**
   * Must run before each check: it resets progress and builds a new report, so a previously
   * returned report is no longer updated.
   */
  public void initCheck() {
    // Réinit qui est step 0 par défaut
    fTotalSteps = 0;
    fStepsDone = 0;
    fErrorMsg = null;
    fCurrentRecord = null;
    fReport = new StringBuilder();

    // Récupère les infos clusters que j'ai besoin de connaître
    Collection<? extends OCluster> vAllClusters = fDbDriver.getStorage().getClusterInstances();
    fClusters = new ArrayList<OCluster>();
    for(OCluster vCluster : vAllClusters) {
      if((fClusterNames != null) && !fClusterNames.matcher(vCluster.getName()).matches()) {
        continue;
      }
      fClusters.add(vCluster);
      // Each selected cluster adds its entry count, since every browsed record counts one step.
      fTotalSteps += vCluster.getEntries();
    }
  }

  /* ************************************************************************************
   * EXECUTE LE PROCESSUS
   **************************************************************************************/
  // implements Runnable
  @Override
  public void run() {
    // Delegates to call(), so errors are likewise recorded in fErrorMsg rather than thrown.
    call();
  }

  // implements Callable
  @Override
  public Void call() {
    try {
      // Démarre le profiler des temps.
      long vTimer = 0L;
      // The profiler is shared process-wide, so resetting it also discards any other profiling
      // data.
      if (sTrace.isEnabled()) {
        OProfiler.getInstance().reset();
        OProfiler.getInstance().startRecording();
        vTimer = OProfiler.getInstance().startChrono();
      }
      // Prepare
      if (fClusters == null)
        throw LogMgr.newException("initCheck() not called before start check.");
      // Lance le check
      executeCheck();
      // Arrête le profiler des temps et dump le log
      if (sTrace.isEnabled()) {
        OProfiler.getInstance().stopChrono("wspodb.checkDb", vTimer);
        LogMgr.publishTrace(OProfiler.getInstance().dump());
      }
    } catch (Exception e) {
      // Any exception, including a missing initCheck, is stored and published; call() still
      // returns null.
      fErrorMsg = LogMgr.getMessage(e);
      LogMgr.publishMessage(fErrorMsg);
    }
    return null; // y a pas ce résultat qui compte, on retourne rien
  }

  protected void executeCheck() {
    // One database is acquired for the whole walk and is closed in finally even if browsing fails.
    IDatabase vDb = fDbDriver.acquireDatabase();
    try {
      long vTime = System.currentTimeMillis();
      CheckDbVisitor vVisitor = new CheckDbVisitor(this, fReport);
      browseClusters(vDb, vVisitor);
      fReport.append("---------------\n");
      // Elapsed time in milliseconds, appended after a separator line that ends the per-record
      // output.
      fReport.append("Check db done in " + (System.currentTimeMillis() - vTime) + "ms.");
    } finally {
      vDb.close();
    }
  }

  protected void browseClusters(IDatabase pDb, CheckDbVisitor pVisitor) {
    for(OCluster vCluster : fClusters) {
      ORecordIteratorCluster<ORecordInternal<?>> vIt = pDb.browseCluster(vCluster.getName());
      while(vIt.hasNext()) {
        ORecordInternal<?> vRecord = vIt.next();
        // Unpinned so browsing whole clusters does not keep each record pinned in the cache.
        vRecord.unpin();
        // Counted before the type check, so records that are not record structs still advance
        // progress.
        fStepsDone++;
        if(vRecord instanceof IRecordStruct.IRecordStructInternal) {
          fCurrentRecord = (IRecordStruct<IValue<?>>)vRecord;
          // A failing record is logged with its identity and written into the report, then
          // checking moves on to the next record.
          try {
            ((IRecordStruct.IRecordStructInternal)vRecord).accept(pVisitor);
          } catch(Exception e) {
            LogMgr.addMessage(e, "Check record " + vRecord.getIdentity() + " failed.");
            LogMgr.getMessage(e).writeAsTextFormat(pVisitor.getOutput(), true);
            pVisitor.getOutput().append("\n");
          }
        }
      }
    }
  }

  // Getters sur l'état d'avancement
  public IRecordStruct<IValue<?>> getCurrentRecord() {
    return fCurrentRecord;
  }

  public int getTotalSteps() {
    return fTotalSteps;
  }

  public int getStepsDone() {
    return fStepsDone;
  }

  public StringBuilder getReport() {
    return fReport;
  }

  public ILogMsg getErrorMsg() {
    return fErrorMsg;
  }
}
