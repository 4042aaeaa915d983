/*
 * A reverse-links struct, built from its value class like any Struct, that also holds a second
 * reverse-links struct under which its links are grouped. This class only stores the sub struct
 * and returns it through its getter.
 */
package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;

/**
 * Struct of reverse links that group their links in sub reverse links of another struct.
 */
public class StructRevLinksWrapper<V extends IValue> extends Struct<V> {

  protected IStruct<? extends IValueRevLinks<?>> fSubRevLinksStruct;

  public StructRevLinksWrapper(ExtendedStructId pExtendedId, Class<?> pValueClass, String pName) {
    super(pExtendedId, pValueClass, pName);
  }

  @SuppressWarnings("unchecked")
  public <RET> RET setSubRevLinksStuct(IStruct<? extends IValueRevLinks<?>> pSubStruct) {
    fSubRevLinksStruct = pSubStruct;
    return (RET) this;
  }

  public IStruct<? extends IValueRevLinks<?>> getSubRevLinksStruct() {
    return fSubRevLinksStruct;
  }
}
