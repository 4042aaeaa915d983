/*
 * Struct for tree values whose serialized length is the fixed ValueTree.FIXED_SER_LENGTH, holding
 * the ITreeStorageConfig that describes how the tree is stored. The constructor leaves that config
 * null, so getTreeConfig returns null until setTreeConfig is called.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructTree  extends StructAbstract<ValueTree<?, ?>> {

  protected ITreeStorageConfig fTreeConfig;

  public StructTree(ExtendedStructId pExtendedId, String pName) {
    super(pExtendedId, ValueTree.FIXED_SER_LENGTH, pName);
  }

  public ITreeStorageConfig getTreeConfig() {
    return fTreeConfig;
  }

  /**
   * Returns this, unchecked-cast to the caller's expected subtype, so calls can be chained.
   */
  public <RET extends StructTree> RET setTreeConfig(ITreeStorageConfig pTreeConfig) {
    fTreeConfig = pTreeConfig;
    return (RET)this;
  }

  @Override
  public ValueTree<?, ?> toValue(Object pPojo, IValueOwner pOwner) {
    // Null yields an empty tree owned by pOwner.
    if (pPojo == null) return new ValueTree<>(this, pOwner);
    // An existing tree is always copied with forDuplicate for the new owner, even when it belongs
    // to this struct, unlike the primitive structs that reuse same-struct values.
    if (pPojo instanceof ValueTree) return (ValueTree)((ValueTree)pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueTree<?, ?> readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    // pLen is not used; the value reads from the reader and takes pOwner.
    return new ValueTree<>(this, pReader, pOwner);
  }

}
