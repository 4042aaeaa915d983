/*
 * Converts strings to and from ValueStringCustom values bound to this named struct, whose stored
 * length is dynamic. toValue accepts any object and keeps its toString form, while readValue
 * chooses between eager and lazy reading by length. isNewValue hands the value's own new flag to
 * the indexable base.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructIndexableAbstract;

public class StructStringCustom extends StructIndexableAbstract<ValueStringCustom> {

  // ----------------------------------------------------------------------------------------------
  // --- Constructors -------------------------------------------------------------------
  // ----------------------------------------------------------------------------------------------

  public StructStringCustom(ExtendedStructId pExtendedId, String pStructName) {
    super(pExtendedId, LENGTH_DYNAMIC, pStructName);
  }

  // ----------------------------------------------------------------------------------------------
  // --- Over IStruct -------------------------------------------------------------------
  // ----------------------------------------------------------------------------------------------

  @Override
  public ValueStringCustom toValue(Object pPojo, IValueOwner pOwner) {
    // As in StructLong, null is replaced by a default, the empty string, since a null pojo cannot be
    // written.
    if (pPojo == null) return new ValueStringCustom(this, "");
    if (pPojo instanceof ValueStringCustom) {
      // Same-struct values are reused; a value from another StructStringCustom is rebuilt for this
      // struct and so starts as new.
      if (((ValueStringCustom)pPojo).getStruct() == this) return (ValueStringCustom)pPojo;
      return new ValueStringCustom(this, ((ValueStringCustom)pPojo).getPojo());
    }
    // Any other object, numbers included, is stored through toString, so unlike StructLong no
    // ConversionException is thrown.
    return new ValueStringCustom(this, pPojo.toString());
  }

  @Override
  public ValueStringCustom readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
    // Lengths above StructString.sThresholdLengthForLazyRead are not decoded now: the lazy value
    // keeps the reader, its current position and the length. A length exactly equal to the
    // threshold is still read at once.
    return pLen > StructString.sThresholdLengthForLazyRead ? new ValueStringCustomLazy(this, pReader, pReader.getPosition(), pLen) : new ValueStringCustom(this, pReader.readString(pLen));
  }

  // ----------------------------------------------------------------------------------------------
  // --- Over IStructIndexable -------------------------------------------------------------------
  // ----------------------------------------------------------------------------------------------

  @Override
  protected boolean isNewValue(ValueStringCustom pValue) {
    return pValue.isNew();
  }
}
