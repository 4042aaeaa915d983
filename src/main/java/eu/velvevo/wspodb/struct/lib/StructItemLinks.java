/*
 * Turns ValueItemLinks to and from its in-memory pojo and its stored bytes, under the
 * dynamic-length struct named itemLinks.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.List;

/**
 * Struct of ValueItemLinks, the links of an item to the contents it refers to.
 */
public class StructItemLinks extends StructAbstract<ValueItemLinks> {

  public StructItemLinks(ExtendedStructId pExtendedId) {
    super(pExtendedId, LENGTH_DYNAMIC, "itemLinks");
  }

  @SuppressWarnings("unchecked")
  @Override
  public ValueItemLinks toValue(Object pPojo, IValueOwner pOwner) {
    // A null pojo gives an empty set of links owned by pOwner. Any other pojo is cast, unchecked,
    // to a list of links.
    return pPojo == null ? new ValueItemLinks(pOwner) : new ValueItemLinks((List<IValueLink>) pPojo, pOwner);
  }

  @Override
  public ValueItemLinks readValue(StructReader pReader, int pLength, IValueOwner pOwner) {
    // pLength is the stored byte length of the value, passed on so that the value reads its own
    // bytes.
    return new ValueItemLinks(pReader, pLength, pOwner);
  }
}
