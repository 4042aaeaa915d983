package eu.velvevo.orient.recordstruct.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * A link from a linker record (holding the link value) to a linked record (holding the reverse
 * links).
 */
public interface ILink extends IAdaptable {

  public ORID getLinkerId();

  public <RET extends IRecordStruct<? extends IValue<?>>> RET getLinker();

  public ORID getLinkedId();

  public <RET extends IRecordStruct<? extends IValue<?>>> RET getLinked();

  /** The link value stored in the linker record. */
  public IValueLink getLinkValueInLinker();

  /** The reverse links value of the linked record holding this link. */
  public IValueRevLinks<?> getRevLinksValueInLinked();

  /** Key of the link among the links of its linker ("" by default). */
  public String getLinkKey();
}
