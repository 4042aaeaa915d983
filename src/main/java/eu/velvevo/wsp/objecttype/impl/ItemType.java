package eu.velvevo.wsp.objecttype.impl;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;

import eu.velvevo.wsp.item.impl.ItemProblem;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Item type identified by a pattern on the uris of its items. Its modules are built on it, added with putModule, then
 * linked by wLinkModules.
 */
public class ItemType implements IItemType.IItemTypeInternal {

  protected String fUriSs;

  protected Pattern fUriPattern;

  protected Map<String, IHModule> fModules = new LinkedHashMap<String, IHModule>();

  protected List<ItemProblem> fCompilProblems = new ArrayList<ItemProblem>();

  /** @param pUriRegExp the regular expression the uris of the items must match, e.g. ".*\\.xml". */
  public ItemType(String pUriSs, String pUriRegExp) {
    fUriSs = pUriSs;
    fUriPattern = Pattern.compile(pUriRegExp);
  }

  public void putModule(IHModule pModule) {
    fModules.put(pModule.hGetCodeModule(), pModule);
  }

  /** Links the modules between them; the problems found go to addCompilProblem. */
  public void wLinkModules() {
    for (IHModule vModule : fModules.values())
      vModule.wLinkModules();
  }

  @Override
  public String getUriSs() {
    return fUriSs;
  }

  @Override
  public Pattern hGetUriPattern() {
    return fUriPattern;
  }

  @Override
  public IHModule getModule(String pCdModule) {
    return fModules.get(pCdModule);
  }

  @Override
  public void addCompilProblem(ItemProblem pProblem) {
    fCompilProblems.add(pProblem);
  }

  @Override
  public IHModuleSave getModuleSave() {
    return (IHModuleSave) getModuleByClass(IHModuleSave.class);
  }

  @Override
  public IHModuleRename getModuleRename() {
    return (IHModuleRename) getModuleByClass(IHModuleRename.class);
  }

  @Override
  public Object getModuleByClass(Class pClass) {
    for (IHModule vModule : fModules.values())
      if (pClass.isInstance(vModule))
        return vModule;
    return null;
  }

  @Override
  public ISgnModule getSgnModule(String pFacet, String pSgn) {
    IHModule vModule = fModules.get(pFacet);
    return vModule instanceof ISgnModule ? (ISgnModule) vModule : null;
  }
}
