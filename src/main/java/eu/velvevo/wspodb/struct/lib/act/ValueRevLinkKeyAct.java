/*
 * Key made of a record id plus the sorting date and role taken from an ILinkActAdapter, ordered by
 * sorting date, then record id, then role. It is written as a nullable RID, a long and a byte, and
 * initFromStream reads them back in that order, leaving the key clean when loaded from the
 * database. Visitors descend only into the RID.
 */
package eu.velvevo.wspodb.struct.lib.act;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

public class ValueRevLinkKeyAct extends ValueUpdatableAbstract<ValueRevLinkKeyAct> implements IValueInitable, Comparable<ValueRevLinkKeyAct> {
  
  public static final int PREDEFINED_SERIAL_LENGTH = 20;

  protected ValueRID fRid;
  protected long fSortingDt;
  protected byte fRole;

  public ValueRevLinkKeyAct() {

  }

  /**
   * Copies the adapter's sorting date and role at construction, so later changes to the link do
   * not alter this key.
   */
  public ValueRevLinkKeyAct(ORID pRid, ILinkActAdapter pLinkAct, IValueOwner pOwner) {
    super(pOwner);
    fRid = new ValueRID(pRid);
    fSortingDt = pLinkAct.getActSortingDt();
    fRole = pLinkAct.getActLinkRole();
  }

  @Override
  public IStruct<ValueRevLinkKeyAct> getStruct() {
    return WspOdbTypes.REVLINK_KEYACT;
  }

  public ValueRID getRid() {
    return fRid;
  }

  public long getSortingDt() {
    return fSortingDt;
  }

  public byte getRole() {
    return fRole;
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      // fRid can be null after a stream with no RID, and it is then skipped.
      if (fRid != null && fRid.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public <RET extends IValue<ValueRevLinkKeyAct>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueRevLinkKeyAct vFrom = (ValueRevLinkKeyAct) pFromValue;
    // The source's fRid must be non-null; the copy is owned by this key, and the key is marked
    // dirty.
    fRid = vFrom.fRid.copy(this, pObjective);
    fSortingDt = vFrom.fSortingDt;
    fRole = vFrom.fRole;
    setDirty();
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0);
    pWriter.addAsValueOrNull(fRid);
    pWriter.addAsLong(fSortingDt);
    pWriter.addAsByte(fRole);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fRid = pReader.getAsValueOrNull();
    fSortingDt = pReader.getAsLong();
    fRole = pReader.getAsByte();
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if (pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
  }

  /**
   * With sorting dates 100 and 250 the result is -1 whatever the RIDs; equal dates fall through to
   * RID order (fRid must be non-null here), and then roles 3 and 1 give 1.
   */
  @Override
  public int compareTo(ValueRevLinkKeyAct pO) {
    long vDiff = fSortingDt-pO.fSortingDt;
    if(vDiff != 0) {
      return vDiff>0 ? 1 : -1;
    }
    int vDiff2 = fRid.compareTo(pO.fRid);
    if(vDiff2 != 0) {
      return vDiff2;
    }
    // Roles are signed bytes promoted to int, so a role of -128 sorts before 0 (-128 - 0 gives
    // -1).
    vDiff2 = fRole-pO.fRole;
    if(vDiff2 != 0) {
      return vDiff2>0 ? 1 : -1;
    }
    return 0;
  }
}
