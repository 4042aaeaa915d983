package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;

import java.util.regex.Pattern;

/**
 * Type of the items of a workspace.
 */
public interface IItemType extends IObjectType {

  /** @return the key of the type (IItemDef.getUriSs()). */
  public String getUriSs();

  public IHModuleSave getModuleSave();

  /** @return the rename module, null if the items are copied as they are. */
  public IHModuleRename getModuleRename();

  /** @return the first module that is a pClass, null if none. */
  public Object getModuleByClass(Class pClass);

  /** @return the module of the facet pFacet for the items of signature pSgn, null if none. */
  public ISgnModule getSgnModule(String pFacet, String pSgn) throws Exception;

  /** Side of the type used while it is built and by the workspace. */
  public interface IItemTypeInternal extends IItemType, IObjectType.IObjectTypeInternal {

    /** @return the pattern of the uris of the items of this type. */
    public Pattern hGetUriPattern();
  }
}
