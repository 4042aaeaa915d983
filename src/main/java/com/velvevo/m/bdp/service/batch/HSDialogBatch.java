package com.velvevo.m.bdp.service.batch;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * Dialog of WServiceBatch. Execute reads the script (its root element is the task) and runs it; Status finds the
 * task whose id is the param. Both give the task, whose rich status is sent.
 */
public class HSDialogBatch extends SvcDialogBase {

  public static final String CDACTION_EXECUTE = "Execute";
  public static final String CDACTION_STATUS = "Status";

  public static String sParamsInit = "HSDialogBatch";
  public static String sDialogResult = "HSDialogBatch";

  protected String fParamScript;
  protected ITask fTask;
  protected ILogMsg fError;

  /** Reads the root element of the script into fTask. */
  protected final FragmentSaxHandlerBase fRootHandler = new FragmentSaxHandlerBase() {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      fTask = getService().startTask(null, HSDialogBatch.this, pUri, pLocalName, pQName, pAttributes);
      return false;
    }
  };

  public HSDialogBatch(WServiceBatch pService) {
    super(pService);
  }

  public WServiceBatch getService() {
    return (WServiceBatch) fService;
  }

  public void setParamScript(String pScript) {
    fParamScript = pScript;
  }

  public ITask getTask() {
    return fTask;
  }

  public ILogMsg getError() {
    return fError;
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
  protected String getDefaultCdAction() {
    return CDACTION_EXECUTE;
  }

  /** Errors are kept in fError (sent as a 500) and published; the dialog is returned. */
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    try {
      if (CDACTION_EXECUTE.equals(vCdAction)) {
        SAXParserFactory vFactory = SAXParserFactory.newInstance();
        vFactory.setNamespaceAware(true);
        vFactory.newSAXParser().parse(new InputSource(new StringReader(fParamScript)), fRootHandler);
        if (fTask == null) throw LogMgr.newException("The script holds no known task.");
        getService().runTask(fTask);
      } else if (CDACTION_STATUS.equals(vCdAction)) {
        fTask = getService().getTask(getParam());
        if (fTask == null) throw LogMgr.newException("Unknown task '%s'.", getParam());
      } else {
        return super.xExecuteDialog();
      }
    } catch (Exception e) {
      fError = LogMgr.getMessage(e);
      LogMgr.publishMessage(fError);
    }
    return this;
  }
}
