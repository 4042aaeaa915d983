/*
 * Represents one node of a source content tree, with a name, a status, the last modification time
 * and user, an optional binary blob and an optional dictionary of named child links. Children are
 * stored as tiny links and are turned into their records' values on demand through
 * getLinkedContent, so getChild, getChildrenIterator and getTreeLastModif skip or return null for
 * links that give no record. Setters mark the value dirty. writeFields and readFields must keep
 * the same field order, followed by the base class's fields.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.base.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Source content of a workspace tree. Children are links (LINK_SRC_HASCHILD) by name to the
 * records of the child contents.
 */
public class ValueSrcContent extends ValueExtendableBase<ValueSrcContent> implements IValueSrcContent<ValueSrcContent> {

  protected String fName = "";
  /**
   * -1 together with fExisted false marks a phantom node; any positive status sets fExisted, and
   * setContentStatus never clears it.
   */
  protected int fStatus = -1;
  /** False while the content has never been a file or a folder (phantom node). */
  protected boolean fExisted;
  protected ValueBlob fContent;
  protected long fLastModif;
  protected String fLastUser = "";
  protected ValueDictionary<ValueLinkTiny> fChildren;

  public ValueSrcContent() {
  }

  public ValueSrcContent(String pName, IRecordStruct<?> pRecord) {
    super(pRecord);
    fName = pName;
  }

  @Override
  public IStruct<? extends ValueSrcContent> getStruct() {
    return WspOdbTypes.SRC_CONTENT;
  }

  @Override
  public String getContentName() {
    return fName;
  }

  @Override
  public void setContentName(String pName) {
    fName = pName;
    setDirty();
  }

  @Override
  public int getContentStatus() {
    return fStatus;
  }

  @Override
  public void setContentStatus(int pStatus) {
    // Only positive statuses count as existing, and setting 0 or -1 later leaves fExisted
    // unchanged.
    if (pStatus > 0)
      fExisted = true;
    fStatus = pStatus;
    setDirty();
  }

  @Override
  public boolean isPhantomNode() {
    // Example: a new node with status -1 gives true; after setContentStatus(1) and then
    // setContentStatus(-1), fExisted stays true and this gives false.
    return fStatus == -1 && !fExisted;
  }

  @Override
  public ValueBlob getContent() {
    return fContent;
  }

  @Override
  public ValueBlob getOrCreateContent() {
    // The blob is created lazily, with this value as its owner.
    if (fContent == null)
      fContent = new ValueBlob(this);
    return fContent;
  }

  @Override
  public void resetContent() {
    // The existing blob is truncated but kept; when there is no blob, none is created.
    if (fContent != null)
      fContent.truncate();
  }

  @Override
  public long getLastModif() {
    return fLastModif;
  }

  @Override
  public void setLastModif(long pLastModif) {
    fLastModif = pLastModif;
    setDirty();
  }

  @Override
  public void updateLastModif() {
    setLastModif(System.currentTimeMillis());
  }

  @Override
  public long getTreeLastModif() {
    // Takes the maximum over this node and, recursively, over every child whose status is not -1.
    // Example: own 100 with children at 150 (status 1) and 300 (status -1) gives 150.
    long vResult = fLastModif;
    for (Iterator<IValueSrcContent<?>> vIt = getChildrenIterator(); vIt.hasNext();) {
      IValueSrcContent<?> vChild = vIt.next();
      if (vChild.getContentStatus() != -1)
        vResult = Math.max(vResult, vChild.getTreeLastModif());
    }
    return vResult;
  }

  @Override
  public String getLastUser() {
    return fLastUser;
  }

  @Override
  public void setLastUser(String pUser) {
    fLastUser = pUser;
    setDirty();
  }

  protected static IValueSrcContent<?> getLinkedContent(ValueLinkTiny pLink) {
    // A null link and a link with no record both give null, so callers need only one null check.
    IRecordStruct<?> vRec = pLink == null ? null : pLink.getLinked();
    return vRec == null ? null : (IValueSrcContent<?>) vRec.getValue();
  }

  @Override
  public IValueSrcContent<?> getChild(String pName) {
    return fChildren == null ? null : getLinkedContent(fChildren.get(pName));
  }

  @Override
  public IValueSrcContent<?> putChild(String pName, IValueSrcContent<?> pChild) {
    if (fChildren == null)
      fChildren = new ValueDictionary<>(this);
    // The old link is read first so that it can be compared and its content returned at the end.
    ValueLinkTiny vOld = fChildren.get(pName);
    IRecordStruct<IValue<?>> vChildRec = pChild.getMainRecord();
    // When the name already links to the same persistent record, nothing is replaced and the given
    // child itself is returned.
    if (vOld != null && vOld.getLinkedId().isPersistent() && vOld.getLinkedId().equals(vChildRec.getIdentity()))
      return pChild;
    // The new link is owned by the dictionary, and the content that was under that name before, or
    // null, is returned.
    fChildren.put(pName, WspOdbTypes.LINK_SRC_HASCHILD.toValue(vChildRec, fChildren));
    return getLinkedContent(vOld);
  }

  @Override
  public void removeChild(String pName) {
    if (fChildren != null)
      fChildren.remove(pName);
  }

  @Override
  public Iterator<IValueSrcContent<?>> getChildrenIterator() {
    // Builds a separate list, so later changes to the children do not change an iterator already
    // handed out.
    List<IValueSrcContent<?>> vChildren = new ArrayList<>();
    if (fChildren != null) {
      for (ValueLinkTiny vLink : fChildren.values()) {
        IValueSrcContent<?> vChild = getLinkedContent(vLink);
        if (vChild != null)
          vChildren.add(vChild);
      }
    }
    return vChildren.iterator();
  }

  @Override
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (fContent != null)
      fContent.onPersist(pStep, pRecord, pRemovedValue);
    if (fChildren != null)
      fChildren.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Field sub-values are visited before the extensions, and only when the visitor goes on into
    // children.
    if (vResult == IValueVisitor.Result.gotoNext) {
      for (IValue<?> vSub : getSubValues()) {
        if (vSub != null && vSub.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
          return IValueVisitor.Result.stopVisiting;
      }
      if (acceptExtandable(pVisitor) == IValueVisitor.Result.stopVisiting)
        return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  /** Values held in fields (nulls allowed), visited before the extensions. */
  protected IValue<?>[] getSubValues() {
    return new IValue<?>[] { fContent, fChildren };
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueSrcContent>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Besides what the base class copies, only the scalar fields and the blob content are taken
    // over; child links are not copied.
    super.copyFrom(pFromValue, pObjective);
    ValueSrcContent vFrom = (ValueSrcContent) pFromValue;
    fName = vFrom.fName;
    fStatus = vFrom.fStatus;
    fExisted = vFrom.fExisted;
    fLastModif = vFrom.fLastModif;
    fLastUser = vFrom.fLastUser;
    // When the source has no blob, any blob this value already has is left unchanged.
    if (vFrom.fContent != null)
      getOrCreateContent().copyFrom(vFrom.fContent, pObjective);
    return (RET) this;
  }

  @Override
  protected void writeFields(IStructWriter pWriter) {
    pWriter.addAsString(fName);
    // Status is stored in one byte, so it must stay within byte range; -1 comes back as -1 because
    // readFields assigns the read byte to the int.
    pWriter.addAsByte((byte) fStatus);
    pWriter.addAsBoolean(fExisted);
    pWriter.addAsValueOrNull(fContent);
    pWriter.addAsLong(fLastModif);
    pWriter.addAsString(fLastUser);
    // An empty dictionary is written as null, so after a read fChildren is null and not empty.
    pWriter.addAsValueOrNull(fChildren == null || fChildren.isEmpty() ? null : fChildren);
    super.writeFields(pWriter);
  }

  @Override
  protected void readFields(StructReader pReader) {
    fName = pReader.getAsString();
    fStatus = pReader.getAsByte();
    // The boolean comes back as a byte, and any non-zero value means true.
    fExisted = pReader.getAsByte() != 0;
    fContent = pReader.getAsValueOrNull();
    fLastModif = pReader.getAsLong();
    fLastUser = pReader.getAsString();
    fChildren = pReader.getAsValueOrNull();
    super.readFields(pReader);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only the name is taken from the pojo, as its string form; a null pojo leaves the name empty.
    if (pPojo != null)
      fName = pPojo.toString();
  }
}
