/*
 * Link value that adds a link type name to a link with properties and both-side properties. It
 * serves the named adapter itself and also compares the name when deciding whether a reverse link
 * is bound to it. The name is written after the parent's link data, and initFromStream reads it
 * back after the parent's fields.
 */
package eu.velvevo.orient.recordstruct.lib.link.named;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkPropsBsp;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;

import java.util.Objects;

/**
 * Link with properties, both-side properties and a link type name, registered under that name in
 * the reverse links ({@link ValueRevLinksNamed}) of the linked record.
 */
public class ValueLinkNamedPropsBsp<P extends IValue<?>, BSP extends IValue<?>> extends ValueLinkPropsBsp<P, BSP> implements ILinkNamedAdapter {

  /**
   * Starts empty, the same name ValueRevLinksNamed.getName gives an unnamed link, so a link whose
   * name is never set falls in the same group as links without names.
   */
  protected String fLinkTypeName = "";

  @Override
  public String getLinkTypeName() {
    return fLinkTypeName;
  }

  @Override
  public boolean setLinkTypeName(String pName) {
    fLinkTypeName = pName;
    setDirty();
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    return pInterface == ILinkNamedAdapter.class ? (I) this : super.getAdapted(pInterface);
  }

  @Override
  public boolean isLinkValueBindedWith(ILink pLink) {
    ILinkNamedAdapter vNamed = pLink.getAdapted(ILinkNamedAdapter.class);
    // A link without the named adapter is matched on the parent's rules alone; otherwise the names
    // must also be equal. For example, a reverse link in group "owner" is not bound to a link
    // named "parent".
    return super.isLinkValueBindedWith(pLink) && (vNamed == null || Objects.equals(vNamed.getLinkTypeName(), fLinkTypeName));
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    // This assumes pFromValue is of this class; any other type throws ClassCastException after the
    // parent copy has already run.
    fLinkTypeName = ((ValueLinkNamedPropsBsp<?, ?>) pFromValue).fLinkTypeName;
    return (RET) this;
  }

  @Override
  protected void writeLink(IStructWriter pWriter) {
    super.writeLink(pWriter);
    pWriter.info("linkTypeName");
    pWriter.addAsString(fLinkTypeName);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
    // Read last, matching writeLink, which adds the name after the parent's data.
    fLinkTypeName = pReader.getAsString();
  }
}
