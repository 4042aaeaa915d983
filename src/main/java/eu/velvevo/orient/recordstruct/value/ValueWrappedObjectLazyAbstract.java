package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * Wrapped object read lazily: a value read from a stream keeps the buffer slice and decodes it on
 * first access. While not decoded (fReader != null) it is written back as the raw slice.
 */
public abstract class ValueWrappedObjectLazyAbstract<T> extends ValueWrappedObjectAbstract<T> {

  /** Reader of the stored form, null once decoded or for a value not read from a stream. */
  protected StructReader fReader;
  protected int          fPosition;
  protected int          fLen;

  protected ValueWrappedObjectLazyAbstract() {
  }

  protected ValueWrappedObjectLazyAbstract(IValueOwner pOwner) {
    super(pOwner);
  }

  protected ValueWrappedObjectLazyAbstract(StructReader pReader, int pPosition, int pLen, IValueOwner pOwner) {
    super(pOwner, false);
    fReader = pReader;
    fPosition = pPosition;
    fLen = pLen;
  }

  @Override
  protected T getUnderlying() {
    if (fPojo == null && fReader != null) {
      readFromStream(new StructReader(fReader.getUnderlyingBuffer(), fPosition, this), fLen);
      fReader = null;
    }
    return super.getUnderlying();
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Not decoded: the stored bytes are still the value.
    if (fPojo == null && fReader != null)
      pWriter.addAsValue(this, fReader.getUnderlyingBuffer(), fPosition, fLen);
    else
      writeToStream(pWriter);
  }

  /** Decodes the stored form into fPojo, the reader being at the start of the content. */
  protected abstract void readFromStream(StructReader pReader, int pLen);

  protected abstract void writeToStream(IStructWriter pWriter);
}
