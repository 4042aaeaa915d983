/*
 * Builds a SvcRepositoryOdb from its XML declaration while a SAX parse runs. The root element
 * creates the service from its orientDbDriver attribute, and the child elements fill the service's
 * fields before getRepository first builds the repository from them. An itemType element starts
 * the ItemType held in fItemType, its res children add resources to that type's save module, and
 * the end of the itemType element links the modules and hands the type to the service. wsp
 * elements queue workspace imports, and the two history controller elements are each read by a
 * HistoControllerLoader.
 */
package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.module.fulltext.HModuleFullText;
import com.velvevo.m.bdp.module.genitem.HModuleGenItemXml;
import com.velvevo.m.bdp.module.rename.HModuleRename;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.automultires.HModuleSaveAutoMultiRes;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.wsp.objecttype.impl.ItemType;
import eu.velvevo.wspodb.wsp.histo.HistoControllerLoader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loader of the repository service (code, orientDbDriver); children histoController(PrivateFolder), itemType (code,
 * uriRegexp, multiRes, fullText, children res), wsp (code, title, importFrom: files of a workspace made if missing).
 */
public class SvcRepositoryOdbLoader extends SvcLoaderBase {

  /** Item type being read. */
  protected ItemType fItemType;

  @Override
  protected IService xNewService(Attributes pAttributes) {
    // Only the driver name is kept here; the driver itself is looked up when
    // SvcRepositoryOdb.getRepository is first called.
    return new SvcRepositoryOdb(pAttributes.getValue("orientDbDriver"));
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The root element is left to the base loader; every branch below handles a child of it.
    if (isRootElt()) return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    if (pLocalName.equals("itemType")) {
      // Items generated from their XML: generator "gen", save module (multi-resource if multiRes="true", its
      // resources given by the children res), rename module.
      fItemType = new ItemType(pAttributes.getValue("code"), pAttributes.getValue("uriRegexp"));
      fItemType.putModule(new HModuleGenItemXml(fItemType, "gen"));
      fItemType.putModule(new HModuleRename(fItemType, "rename"));
      // Only the exact value "true" adds the module, so an absent attribute or "TRUE" leaves the
      // type without full text.
      if ("true".equals(pAttributes.getValue("fullText"))) fItemType.putModule(new HModuleFullText(fItemType, "fullText"));
      if ("true".equals(pAttributes.getValue("multiRes"))) {
        fItemType.putModule(new HModuleSaveAutoMultiRes(fItemType, "save"));
      } else {
        // The single-resource save module is bound to the "gen" generator here, while the
        // multi-resource module gets its generator bindings from the res children.
        HModuleSave vSave = new HModuleSave(fItemType, "save");
        vSave.xAddModuleGenItem("gen", false);
        fItemType.putModule(vSave);
      }
      return true;
    }
    // A res element casts the save module of the current type to HModuleSaveAutoMultiRes, so it is
    // only valid inside an itemType with multiRes="true".
    if (pLocalName.equals("res")) {
      // Resource (uriRegexp, none for the default one) bound to the generator, with the messages of its problems.
      ((HModuleSaveAutoMultiRes) fItemType.getModuleSave()).xAddModuleGenItem("gen", pAttributes.getValue("uriRegexp"), pAttributes.getValue("errorIfLength0"),
          pAttributes.getValue("warningIfLength0"), pAttributes.getValue("errorIfNotExist"), pAttributes.getValue("warningIfNotExist"), false);
      return false;
    }
    // System properties in importFrom are replaced before storing, and the array keeps the order
    // code, title, folder that the repository reads.
    if (pLocalName.equals("wsp")) {
      ((SvcRepositoryOdb) fCurrentService).fWspImports.add(new String[] {pAttributes.getValue("code"), pAttributes.getValue("title"), SystemPropsParser.replaceProps(pAttributes.getValue("importFrom"))});
      return false;
    }
    // Both history controller elements are read the same way and differ only in the field they
    // set; any other element name goes to the base loader.
    boolean vPrivate = pLocalName.equals("histoControllerPrivateFolder");
    if (!vPrivate && !pLocalName.equals("histoController")) return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    HistoControllerLoader vLoader = new HistoControllerLoader();
    // Only this start event is passed to the controller loader before its object is read back.
    vLoader.startElement(pUri, pLocalName, pQName, pAttributes);
    if (vPrivate) ((SvcRepositoryOdb) fCurrentService).fHistoControllerPrivateFolder = vLoader.getLoadedObject();
    else ((SvcRepositoryOdb) fCurrentService).fHistoController = vLoader.getLoadedObject();
    return false;
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    // The type is linked only when its element closes at depth 0, after all its res children have
    // added their resources; it then joins fItemTypes, which getRepository copies.
    if (fSubDepth == 0 && pLocalName.equals("itemType")) {
      fItemType.wLinkModules();
      ((SvcRepositoryOdb) fCurrentService).fItemTypes.add(fItemType);
    }
    // The base loader sees every end event, including the end of an itemType.
    super.endElement(pUri, pLocalName, pQName);
  }
}
