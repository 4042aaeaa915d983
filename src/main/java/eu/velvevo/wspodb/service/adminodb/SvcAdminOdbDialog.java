/*
 * Runs the admin actions of a database service dialog, picked by the action code: Browse does
 * nothing at execution, while Rebuild and Check run their tool on the service's driver. Check
 * errors or a non-empty check report are kept in fMessageException. Any exception from an action
 * is turned into a log message, kept there as well, and published, so the dialog is still
 * returned. BackupDb copies the storage directory's plain files into a sibling backup folder
 * through the database's callInLock, then locks blob deletion until EndBackup unlocks it, so these
 * two actions are meant to be called as a pair in that order. Browse output comes separately from
 * executeBrowse, which writes an XML export of the records or cluster described by fParamProps.
 */
package eu.velvevo.wspodb.service.adminodb;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.blob.BlobStMgr;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.export.XmlExportHelper;
import eu.velvevo.orient.tools.rebuild.Rebuild;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

public class SvcAdminOdbDialog extends SvcDialogBase {

  /*
   * CONST
   */
  public static final String sPathBackup = "../backup";
  
  /*
   * Cd Actions
   */
  public static final String CDACTION_BROWSE         = "Browse";
  public static final String CDACTION_REBUILD            = "Rebuild";
  public static final String CDACTION_CHECK              = "Check";
  public static final String CDACTION_BACKUPDB           = "BackupDb";
  public static final String CDACTION_ENDBACKUP          = "EndBackup";
  
  // Params / results
  public static String sParamsInit                 = "SvcAdminOdb";
  public static String sDialogResult               = "SvcAdminOdb";

  /*
   * ATTR
   */
  protected ILogMsg            fMessageException;
  /**
   * Browse request: a String record reference, a Map with a "cluster" key, a Collection of these,
   * or null; other types export nothing.
   */
  protected Object fParamProps;

  public SvcAdminOdbDialog(SvcAdminOdb pService) {
    super(pService);
  }

  public Object getParamProps(){
    return fParamProps;
  }

  public void setParamProps(Object pProps){
    fParamProps = pProps;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sParamsInit;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sDialogResult;
  }

  @Override
  protected String getDefaultCdAction(){
    return CDACTION_BROWSE;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    try {
      // Browse needs no work here; its data is written later by executeBrowse.
      if (CDACTION_BROWSE.equals(vCdAction)) {
        //empty qu'on aura des properties
      } else if (CDACTION_REBUILD.equals(vCdAction)) {
        IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
        // Rebuild and Check are skipped without any message when the service has no driver.
        if (vDbDriver != null){
          Rebuild vRebuild = new Rebuild();
          vRebuild.setDbDriver(vDbDriver);
          // initRebuild is run before call() on the freshly configured tool; Check follows the
          // same init-then-call order.
          vRebuild.initRebuild();
          vRebuild.call();
        }
      } else if (CDACTION_CHECK.equals(vCdAction)) {
        IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
        if (vDbDriver != null){
          CheckDb vCheckProcess = new CheckDb();
          vCheckProcess.setDbDriver(vDbDriver);
          vCheckProcess.initCheck();
          vCheckProcess.call();
          // A check error wins over the report; an empty report leaves fMessageException
          // unchanged, so a message from an earlier action on this dialog can remain.
          if(vCheckProcess.getErrorMsg() != null){
            fMessageException = vCheckProcess.getErrorMsg();
          } else if(vCheckProcess.getReport().length() > 0){
            fMessageException = new LogMsg("Check db report", ILogMsg.LogType.Info); fMessageException.setDetails(vCheckProcess.getReport().toString());
          }
        }
      } else if (CDACTION_BACKUPDB.equals(vCdAction)) {
        final IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
        final IDatabase vDb = vDbDriver.getThreadLocalDatabase();
        // The cast expects local storage; its path is the directory whose files are backed up.
        final File vDbRoot = new File(((OStorageLocal)vDb.getStorage()).getStoragePath());
        // Resolved against the storage directory, so storage /data/db gives /data/db/../backup,
        // which is /data/backup.
        final File vDbBackup = new File(vDbRoot, sPathBackup);
        if(!vDbBackup.exists()){
          vDbBackup.mkdirs();
        }
        vDb.callInLock(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            File[] vFiles = vDbRoot.listFiles();
            // Only regular files are copied, so subdirectories are skipped; FileOutputStream
            // truncates an existing backup file before the transfer writes from position 0.
            for(File vFile : vFiles){
              if(vFile.isFile()){
                File vDest = new File(vDbBackup, vFile.getName());
                if(!vDest.exists()) {
                  vDest.createNewFile();
                }
                FileChannel vSrc = null;
                FileChannel vDst = null;
                try{
                  vSrc = new FileInputStream(vFile).getChannel();
                  vDst = new FileOutputStream(vDest).getChannel();
                  vDst.transferFrom(vSrc, 0, vSrc.size());
                }
                finally {
                  // Each channel is closed in its own try so a failure on one still closes the
                  // other; close errors are only published.
                  try{vSrc.close();}catch(Exception ex){LogMgr.publishException(ex);}
                  try{vDst.close();}catch(Exception ex){LogMgr.publishException(ex);}
                }
              }
            }
            
            ((BlobStMgr)vDb.getManager("blobManager").getStorageManager()).lockDeleteBlobs();
            return null;
          }
        }, false);
      } else if (CDACTION_ENDBACKUP.equals(vCdAction)) {
        // Releases the blob-deletion lock taken at the end of BackupDb.
        IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
        IDatabase vDb = vDbDriver.getThreadLocalDatabase();
        ((BlobStMgr)vDb.getManager("blobManager").getStorageManager()).unlockDeleteBlobs();
      } else {
        // Unknown action codes fall back to the base dialog, whose result replaces this dialog as
        // the return value.
        vResult = super.xExecuteDialog();
      }
    } catch (Exception e) {
      // Exceptions are not rethrown; callers read the message through getMessageException.
      fMessageException = LogMgr.getMessage(e);
      LogMgr.publishMessage(fMessageException);
    }
    return vResult;
  }

  /**
   * Writes one export element whose request attribute holds the CDM serialization of fParamProps,
   * with the exported data nested inside.
   */
  public void executeBrowse(OutputStream pOut) throws Exception {
    XmlExportHelper vExport = new XmlExportHelper(pOut);

    // Ajout de la request
    StringBuilder vBuf = new StringBuilder(32);
    CdmSerializer.serializeCdmObject(fParamProps, vBuf);
    vExport.addAttribute("request", vBuf.toString());
    vExport.startElement("export");

    // Export des data
    exportData(fParamProps, vExport);

    vExport.endElement("export");
  }


  /**
   * Dispatches on the request type and recurses into Collections, so nested lists of references
   * are flattened into one export; a null request exports nothing.
   */
  protected void exportData(Object pParamProps, XmlExportHelper pExport) {
    IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();

    if(pParamProps == null) {
      return;
    }
    if (pParamProps instanceof String) {
      String vRefRecord = (String)pParamProps;
      ORecordInternal<?> vRec = null;

      // A colon after the first character marks a record id, e.g. "12:5" is loaded directly, while
      // "abc" or ":5" are looked up in the ScIdIndex manager.
      if(vRefRecord.indexOf(':') > 0){
        try{
          vRec = vDb.load(new ORecordId(vRefRecord));
        } catch (Exception ex) {
          vRec = null;
        }
      } else {
        IIndexMonoDbMgr<String, ORID> vIdx = vDb.getManager("ScIdIndex");
        try{
          // Any exception from the index lookup or the load leaves vRec null, so the reference is
          // exported as a null record instead of failing the export.
          vRec = vDb.load(vIdx.get(vRefRecord));
        } catch (Exception ex) {
          vRec = null;
        }
      }

      if(vRec != null){
        // Structured records get the structured export; any other record uses the plain one.
        if(vRec instanceof IRecordStruct){
          pExport.exportRecordStruct((IRecordStruct)vRec);
        } else {
          pExport.exportRecord(vRec);
        }
      }
      else {
        pExport.exportNullRecord(vRefRecord);
      }
    } else if (pParamProps instanceof Map) {
      Map<String,Object> vRequest = (Map<String,Object>)pParamProps;
      if(vRequest.containsKey("cluster")){
        exportCluster(vRequest, pExport, vDb);
      }
    } else if (pParamProps instanceof Collection) {
      for (Object vSubProps : (Collection<?>)pParamProps) {
        exportData(vSubProps, pExport);
      }
    }
  }

  /**
   * Offset and limit are optional numeric strings: {"cluster":"c","offset":"20"} gives offset 20
   * and limit -1; a non-numeric value throws NumberFormatException to the caller.
   */
  protected void exportCluster(Map<String,Object> pRequest, XmlExportHelper pExport, IDatabase pDb) {
    String vCluster = (String)pRequest.get("cluster");

    String vOffset = (String)pRequest.get("offset");
    int vOffs = vOffset != null ? Integer.parseInt(vOffset) : 0;

    String vLimit = (String)pRequest.get("limit");
    int vLim = vLimit != null ? Integer.parseInt(vLimit) : -1;

    pExport.exportCluster(pDb, vCluster, vOffs, vLim);
  }

  /**
   * Holds the last exception message or check report, or null if no action has set one.
   */
  public ILogMsg getMessageException(){
    return fMessageException;
  }
}
