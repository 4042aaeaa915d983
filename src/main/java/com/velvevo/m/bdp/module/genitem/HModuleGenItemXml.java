package com.velvevo.m.bdp.module.genitem;

import com.velvevo.m.bdp.module.HModule;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generator of XML items: the signature is the name of the root element, the title the text of the first "title"
 * element, and each "ref" attribute is a link ("Ref" attribute of the item) named after its element.
 */
public class HModuleGenItemXml extends HModule implements IHModuleGenItem {

  public HModuleGenItemXml(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public int hGetParametersType() {
    return 2;
  }

  @Override
  public void hFillItem(IItem pItem, Document pDom) throws Exception {
    Element vRoot = pDom.getDocumentElement();
    if (pItem.getSgn() == null)
      pItem.setSgn(vRoot.getLocalName());
    NodeList vTitles = pDom.getElementsByTagNameNS("*", "title");
    if (pItem.getTitle() == null && vTitles.getLength() > 0)
      pItem.setTitle(vTitles.item(0).getTextContent().trim());
    NodeList vElts = pDom.getElementsByTagName("*");
    for (int i = 0; i < vElts.getLength(); i++) {
      Attr vRef = ((Element) vElts.item(i)).getAttributeNode("ref");
      if (vRef != null)
        pItem.addAttr("Ref", vRef.getOwnerElement().getLocalName(), vRef.getValue());
    }
  }

  @Override
  public void hFillItem(IItem pItem, InputStream pIn) throws Exception {
    throw new UnsupportedOperationException("DOM expected");
  }
}
