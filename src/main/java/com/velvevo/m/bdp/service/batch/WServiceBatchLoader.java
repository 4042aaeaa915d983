/*
 * Creates a WServiceBatch, and for each non-root taskDef element registers a TaskDef linking its
 * localName attribute to the class named by its class attribute, before the base loader handles
 * the element.
 */
package com.velvevo.m.bdp.service.batch;

import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader of the WServiceBatch service: root attribute code, children taskDef with localName and class (an ITask).
 */
public class WServiceBatchLoader extends SvcLoaderBase {

  @Override
  protected IService xNewService(Attributes pAttributes) {
    return new WServiceBatch();
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Class.forName throws for an unknown class, and asSubclass throws ClassCastException for a
    // non-ITask, stopping the load; a repeated localName replaces the earlier TaskDef.
    if (!isRootElt() && pLocalName.equals("taskDef")) {
      ((WServiceBatch) fCurrentService).addTaskDef(new WServiceBatch.TaskDef(pAttributes.getValue("localName"),
          Class.forName(pAttributes.getValue("class")).asSubclass(ITask.class)));
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
