/*
 * Holds a stored user record: the last and first names, the super admin flag, the password digest
 * and the creation date. Setters change a field and call setDirty so the record is marked for
 * saving. The base class writes the shared account fields and then calls writeFields, and it reads
 * them back before calling readFields, so these two methods must handle the same fields in the
 * same order.
 */
package eu.velvevo.userodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.userodb.config.UserOdbTypes;

import java.nio.charset.StandardCharsets;

/**
 * Stored user: names, super admin flag, password digest and creation date (which can be mixed into the digest).
 */
public class ValueUser extends ValueUserGroupAbstract<ValueUser> {

  protected String fLastName;
  protected String fFirstName;
  protected boolean fSuperAdmin;
  protected byte[] fDigestPassword;
  protected long fCreationDt;

  public ValueUser() {
  }

  public ValueUser(String pAccount, IValueOwner pOwner) {
    super(pAccount, pOwner);
    // Only this constructor sets the creation date; the no-argument one leaves it at 0 until
    // readFields or copyFrom fills it.
    fCreationDt = System.currentTimeMillis();
  }

  @Override
  public IStruct<ValueUser> getStruct() {
    // The base writeValue passes this struct to startValue and endValue, so it tags the stored
    // bytes as a user.
    return UserOdbTypes.USER;
  }

  public String getLastName() {
    return fLastName;
  }

  public void setLastName(String pLastName) {
    fLastName = pLastName;
    setDirty();
  }

  public String getFirstName() {
    return fFirstName;
  }

  public void setFirstName(String pFirstName) {
    fFirstName = pFirstName;
    setDirty();
  }

  public boolean isSuperAdmin() {
    return fSuperAdmin;
  }

  public void setSuperAdmin(boolean pSuperAdmin) {
    fSuperAdmin = pSuperAdmin;
    setDirty();
  }

  /** Null when the user has no password. */
  public byte[] getDigestPassword() {
    return fDigestPassword;
  }

  public void setDigestPassword(byte[] pDigest) {
    fDigestPassword = pDigest;
    setDirty();
  }

  public long getCreationDt() {
    return fCreationDt;
  }

  @Override
  public <RET extends IValue<ValueUser>> RET copyFrom(IValue<?> pFrom, CopyObjective pObjective) {
    // The cast throws ClassCastException unless pFrom is a ValueUser; super.copyFrom then copies
    // the shared fields and marks this value dirty.
    ValueUser vFrom = (ValueUser) pFrom;
    fLastName = vFrom.fLastName;
    fFirstName = vFrom.fFirstName;
    fSuperAdmin = vFrom.fSuperAdmin;
    fDigestPassword = vFrom.fDigestPassword;
    fCreationDt = vFrom.fCreationDt;
    return super.copyFrom(pFrom, pObjective);
  }

  /** The digest is kept as a string of one char per byte; an empty one reads back as null. */
  @Override
  protected void writeFields(IStructWriter pWriter) {
    // This order must match readFields field for field; a mismatch shifts every later read.
    pWriter.addAsString(fLastName);
    pWriter.addAsString(fFirstName);
    pWriter.addAsBoolean(fSuperAdmin);
    // ISO-8859-1 maps each byte 0–255 to exactly one char and back, so bytes {0x00, 0xFF} become a
    // 2-char string and read back as the same two bytes.
    pWriter.addAsString(fDigestPassword == null ? null : new String(fDigestPassword, StandardCharsets.ISO_8859_1));
    pWriter.addAsLong(fCreationDt);
  }

  @Override
  protected void readFields(StructReader pReader) {
    fLastName = readOpt(pReader);
    fFirstName = readOpt(pReader);
    fSuperAdmin = pReader.getAsByte() != 0;
    String vDigest = readOpt(pReader);
    fDigestPassword = vDigest == null ? null : vDigest.getBytes(StandardCharsets.ISO_8859_1);
    // The creation date is read last because writeFields writes it last with addAsLong.
    fCreationDt = pReader.getAsLong();
  }
}
