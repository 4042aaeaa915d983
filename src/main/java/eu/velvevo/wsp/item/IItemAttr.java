package eu.velvevo.wsp.item;

/**
 * Attribute of an item, e.g. a link ("Ref") to another item.
 */
public interface IItemAttr {

  /** @return the type, an interned string such as "Ref". */
  public String getAttrType();

  /** @return the name of the link. */
  public String getName();

  /** @return the uri or the src id referred to. */
  public String getRefUri();
}
