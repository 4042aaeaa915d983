/*
 * Builds ValueScId values, each attached to its owner, from pojos or stored bytes. It ties them to
 * the ScIdIndex manager, so an id leads back to its record.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructIndexableAbstract;

/**
 * Struct of ValueScId, indexed in the "ScIdIndex" manager.
 */
public class StructScId extends StructIndexableAbstract<ValueScId> {

  public StructScId(ExtendedStructId pExtendedId) {
    super(pExtendedId, LENGTH_DYNAMIC, "scId");
    setIndex("ScIdIndex");
  }

  @Override
  public ValueScId toValue(Object pPojo, IValueOwner pOwner) {
    ValueScId vValue = new ValueScId().attach(pOwner);
    vValue.initFromPojo(this, pPojo);
    return vValue;
  }

  @Override
  public ValueScId readValue(StructReader pReader, int pLength, IValueOwner pOwner) {
    ValueScId vValue = new ValueScId().attach(pOwner);
    // true marks a value read from the database, so it starts clean instead of dirty.
    vValue.initFromStream(this, pReader, pLength, true);
    return vValue;
  }

  @Override
  protected boolean isNewValue(ValueScId pValue) {
    // The indexing base uses this to tell which ids are not yet indexed. ValueScId keeps the flag
    // true from creation until after its save.
    return pValue.fIsNew;
  }
}
