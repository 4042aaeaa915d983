package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.dialog.IDialog;

/**
 * A setting of a service declaration, read as a string in the context of a dialog and a node (all may be null).
 */
public interface IServiceData {

  String getString(IDialog pDialog, ISrcNode pNode, Object pContext) throws Exception;
}
