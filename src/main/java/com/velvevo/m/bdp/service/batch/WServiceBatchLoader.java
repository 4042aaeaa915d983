package com.velvevo.m.bdp.service.batch;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader of the WServiceBatch service: root attribute code, children taskDef with localName and class (an ITask).
 */
public class WServiceBatchLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new WServiceBatch();
        fCurrentService.declareInUniverse(fUnivers, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
      return true;
    }
    if (pLocalName.equals("taskDef")) {
      ((WServiceBatch) fCurrentService).addTaskDef(new WServiceBatch.TaskDef(pAttributes.getValue("localName"),
          Class.forName(pAttributes.getValue("class")).asSubclass(ITask.class)));
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
