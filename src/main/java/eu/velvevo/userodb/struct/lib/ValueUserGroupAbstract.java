package eu.velvevo.userodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.userodb.UserOdbMgr;

/**
 * Common stored part of a user or a group: account, status, email, parent groups, granted and refused roles and a
 * touch stamp. Subclasses write their own fields after these ones.
 */
public abstract class ValueUserGroupAbstract<T> extends ValueUpdatableAbstract<T> implements IValueInitable {

  public static final byte USERSTATUS_LIVE = 0;
  public static final byte USERSTATUS_DISABLED = 1;
  public static final byte USERSTATUS_DELETED = 2;

  protected String fAccount;
  protected byte fStatus;
  protected String fEmail;
  protected String[] fGroups;
  protected String[] fGrantedRoles;
  protected String[] fRefusedRoles;
  protected long fTouchStamp;

  /** Touch stamp of the account: the time of its last update. */
  public class Stamp {
    public void updateTouchStamp() {
      fTouchStamp = System.currentTimeMillis();
      setDirty();
    }

    public Long getPojo() {
      return fTouchStamp;
    }
  }

  protected ValueUserGroupAbstract() {
  }

  protected ValueUserGroupAbstract(String pAccount, IValueOwner pOwner) {
    super(pOwner);
    fAccount = pAccount;
  }

  public String getAccount() {
    return fAccount;
  }

  public String getEmail() {
    return fEmail;
  }

  public void setEmail(String pEmail) {
    fEmail = pEmail;
    setDirty();
  }

  public boolean isDisabled() {
    return fStatus != USERSTATUS_LIVE;
  }

  public boolean isDeleted() {
    return fStatus == USERSTATUS_DELETED;
  }

  public void setStatus(byte pStatus) {
    fStatus = pStatus;
    setDirty();
  }

  /** Accounts of the direct parent groups, or null. */
  public String[] getGroups() {
    return fGroups;
  }

  public void setGroups(UserOdbMgr.UsrInMem[] pGroups) {
    fGroups = new String[pGroups.length];
    for (int i = 0; i < pGroups.length; i++) {
      fGroups[i] = pGroups[i].getAccount();
    }
    setDirty();
  }

  public String[] getGrantedRoles() {
    return fGrantedRoles;
  }

  public void setGrantedRoles(String[] pRoles) {
    fGrantedRoles = pRoles;
    setDirty();
  }

  public String[] getRefusedRoles() {
    return fRefusedRoles;
  }

  public void setRefusedRoles(String[] pRoles) {
    fRefusedRoles = pRoles;
    setDirty();
  }

  public Stamp getStamp() {
    return new Stamp();
  }

  @Override
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pFrom, CopyObjective pObjective) {
    ValueUserGroupAbstract<?> vFrom = (ValueUserGroupAbstract<?>) pFrom;
    fAccount = vFrom.fAccount;
    fStatus = vFrom.fStatus;
    fEmail = vFrom.fEmail;
    fGroups = vFrom.fGroups;
    fGrantedRoles = vFrom.fGrantedRoles;
    fRefusedRoles = vFrom.fRefusedRoles;
    fTouchStamp = vFrom.fTouchStamp;
    return setDirty();
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    pWriter.addAsString(fAccount);
    pWriter.addAsByte(fStatus);
    pWriter.addAsString(fEmail);
    writeArray(pWriter, fGroups);
    writeArray(pWriter, fGrantedRoles);
    writeArray(pWriter, fRefusedRoles);
    pWriter.addAsLong(fTouchStamp);
    writeFields(pWriter);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fAccount = pReader.getAsString();
    fStatus = pReader.getAsByte();
    fEmail = readOpt(pReader);
    fGroups = readArray(pReader);
    fGrantedRoles = readArray(pReader);
    fRefusedRoles = readArray(pReader);
    fTouchStamp = pReader.getAsLong();
    readFields(pReader);
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if (pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
  }

  /** Text of the value in the XML export of the admin service (the password digest is left out). */
  @Override
  public String toString() {
    return fAccount + " status=" + fStatus + " email=" + fEmail + " groups=" + java.util.Arrays.toString(fGroups) + " granted="
        + java.util.Arrays.toString(fGrantedRoles) + " refused=" + java.util.Arrays.toString(fRefusedRoles);
  }

  /** Writes the fields of the subclass. */
  protected abstract void writeFields(IStructWriter pWriter);

  /** Reads what writeFields wrote. */
  protected abstract void readFields(StructReader pReader);

  /** A null or empty array is written as a 0 count and read back as null. */
  protected static void writeArray(IStructWriter pWriter, String[] pArray) {
    pWriter.addAsIntDynLength(pArray == null ? 0 : pArray.length);
    if (pArray != null) {
      for (String vStr : pArray) {
        pWriter.addAsString(vStr);
      }
    }
  }

  /** Reads an optional string: written as "" when null, read back as null. */
  protected static String readOpt(StructReader pReader) {
    String vStr = pReader.getAsString();
    return vStr.isEmpty() ? null : vStr;
  }

  protected static String[] readArray(StructReader pReader) {
    int vCount = pReader.getAsIntDynLength();
    if (vCount == 0) {
      return null;
    }
    String[] vArray = new String[vCount];
    for (int i = 0; i < vCount; i++) {
      vArray[i] = pReader.getAsString();
    }
    return vArray;
  }
}
