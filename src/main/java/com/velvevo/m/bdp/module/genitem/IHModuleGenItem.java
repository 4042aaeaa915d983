package com.velvevo.m.bdp.module.genitem;

import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.item.IItem;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Generator module: fills an item from one of its resources.
 */
public interface IHModuleGenItem extends IHModule {

  /** Parameters type wanted: 2 for a DOM (hFillItem(IItem, Document)), anything else for the stream. */
  public int hGetParametersType();

  public void hFillItem(IItem pItem, Document pDom) throws Exception;

  /** @param pIn the content, null if none. */
  public void hFillItem(IItem pItem, InputStream pIn) throws Exception;
}
