package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.item.impl.ItemProblem;

/**
 * Object type: a set of modules, by code.
 */
public interface IObjectType {

  /** @return the module of code pCdModule, null if none. */
  public IHModule getModule(String pCdModule) throws Exception;

  /** Side of the type used while it is built. */
  public interface IObjectTypeInternal extends IObjectType {

    /** Records a problem found while the modules are linked. */
    public void addCompilProblem(ItemProblem pProblem);
  }
}
