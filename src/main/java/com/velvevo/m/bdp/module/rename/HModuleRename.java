/*
 * Copies an item's content to another item definition through the save module of the owning type,
 * rewriting every XML attribute value that the renaming plan maps to a new reference. hRenameItem
 * chooses the resources to copy and passes each rewritten stream to the save module in a new
 * HStreamHandler. xRename buffers the stream, parses it, asks the plan about each attribute value,
 * and serializes the document again only when something changed.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.module.save.IHModuleSave;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Rename module of XML items: each resource of the source is written to the target through the save module of the
 * type, with the attribute values that the plan renames replaced.
 */
public class HModuleRename extends HModule implements IHModuleRename {

  public HModuleRename(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public void hRenameItem(IHRenamingPlan pPlan, IItemDef pFrom, IItemDef pTo, IUser pUser, int pClientId, Object pOptions) throws Exception {
    IHContentAccess vAccess = pFrom.getWorkspace().hGetContentAccess();
    // fType is cast to IItemType to reach its save module, so this module only works on item
    // types.
    IHModuleSave vSave = ((IItemType) fType).getModuleSave();
    IHResourceDef vRes = vAccess.hGetResourceDef(pFrom, null, null, null);
    // When the item has no resource at all, nothing is saved to the target.
    if (vRes == null)
      return;
    List<String> vUris = new ArrayList<String>();
    // A folder item is copied resource by resource, files only because pWithFolders is false. A
    // plain item takes one pass with the null uri, which stands for the item itself.
    if (vRes.hIsFolder())
      vAccess.hListUriRes(vUris, pFrom, null, false, null);
    else
      vUris.add(null);
    for (String vUriRes : vUris)
      vSave.hSaveItem(pTo, vUriRes, new HStreamHandler(xRename(pPlan, vAccess.hReadStream(pFrom, vUriRes, null, null))), pClientId, null);
  }

  /** @return the content with its renamed attribute values, as it is if it is not XML or nothing is renamed. */
  protected InputStream xRename(IHRenamingPlan pPlan, InputStream pIn) throws Exception {
    byte[] vBytes;
    try (InputStream vIn = pIn) {
      vBytes = vIn.readAllBytes();
    }
    Document vDom;
    // A parse failure of any kind is taken to mean the content is not XML, so the original bytes
    // pass through unchanged.
    try {
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      DocumentBuilder vBuilder = vFactory.newDocumentBuilder();
      // DefaultHandler ignores recoverable errors and throws on fatal ones, which lands in the
      // catch below.
      vBuilder.setErrorHandler(new DefaultHandler());
      vDom = vBuilder.parse(new ByteArrayInputStream(vBytes));
    } catch (Exception e) {
      return new ByteArrayInputStream(vBytes);
    }
    boolean vChanged = false;
    NodeList vElts = vDom.getElementsByTagName("*");
    // Every attribute of every element is offered to the plan, not only reference attributes; the
    // plan decides by the value alone.
    for (int i = 0; i < vElts.getLength(); i++) {
      NamedNodeMap vAtts = ((Element) vElts.item(i)).getAttributes();
      for (int j = 0; j < vAtts.getLength(); j++) {
        Attr vAtt = (Attr) vAtts.item(j);
        String vNew = pPlan.hGetNewRef(vAtt.getValue());
        if (vNew != null) {
          vAtt.setValue(vNew);
          vChanged = true;
        }
      }
    }
    // Unchanged content keeps its exact original bytes rather than a reserialized copy.
    if (!vChanged)
      return new ByteArrayInputStream(vBytes);
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(vDom), new StreamResult(vOut));
    return new ByteArrayInputStream(vOut.toByteArray());
  }
}
