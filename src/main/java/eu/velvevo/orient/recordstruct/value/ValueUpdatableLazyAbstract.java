package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * Updatable value read lazily: a value read from a stream keeps its stored bytes, decodes them on
 * the first unmarshall() and writes them back unchanged while not decoded.
 */
public abstract class ValueUpdatableLazyAbstract<T> extends ValueUpdatableAbstract<T> {

  /** Reader of the stored form, null once decoded or for a value not read from a stream. */
  protected StructReader fReader;
  protected int          fPosition;
  protected int          fLen;
  protected boolean      fInitFromDb;

  protected ValueUpdatableLazyAbstract() {
  }

  protected ValueUpdatableLazyAbstract(IValueOwner pOwner) {
    super(pOwner);
  }

  /** Keeps the stored content (the reader is at its start) for a later unmarshall(). */
  protected void initFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    fReader = pReader;
    fPosition = pReader.getPosition();
    fLen = pLen;
    fInitFromDb = pInitFromDb;
    fDirty = !pInitFromDb;
  }

  /** Decodes the stored content if not done yet. */
  protected void unmarshall() {
    if (fReader != null) {
      StructReader vReader = new StructReader(fReader.getUnderlyingBuffer(), fPosition, this);
      fReader = null;
      readFromStream(vReader, fLen, fInitFromDb);
    }
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    if (fReader != null)
      pWriter.addAsValue(this, fReader.getUnderlyingBuffer(), fPosition, fLen);
    else
      writeToStream(pWriter);
  }

  /** Decodes the stored content, the reader being at its start. */
  protected abstract void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb);

  protected abstract void writeToStream(IStructWriter pWriter);
}
