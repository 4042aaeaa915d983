/*
 * Base for struct descriptors that register themselves while being constructed. A struct given a
 * core id takes that slot in StructProvider's 256-entry core index. A struct given an extended id
 * is registered instead with one of five shared CoreExtStruct holders, chosen by the id's length,
 * and is looked up later through that holder's getStruct overloads. The holders take core ids 251
 * to 255 during this class's static initialization. Pojo classes are bound to a struct through the
 * provider's exact-class map or its supertype map.
 */
package eu.velvevo.orient.recordstruct.struct;

import com.orientechnologies.common.exception.OException;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;

import java.util.HashMap;
import java.util.Map;

public abstract class StructAbstract<T extends IValue> implements IStruct<T> {

  /**
   * The holder for length n takes core id 250 + n and stores n as its predefined length, which
   * getExtendedIdLength reports.
   */
  private static final CoreExtStruct EXTENDED_1 = new CoreExtStruct(251, 1);
  private static final CoreExtStruct EXTENDED_2 = new CoreExtStruct(252, 2);
  private static final CoreExtStruct EXTENDED_3 = new CoreExtStruct(253, 3);
  private static final CoreExtStruct EXTENDED_4 = new CoreExtStruct(254, 4);
  private static final CoreExtStruct EXTENDED_5 = new CoreExtStruct(255, 5);

  /**
   * Serves as a lookup point, not as a readable type: reading, its own length and conversion all
   * raise OException, and it only maps extended ids of one fixed length to their structs.
   */
  static public class CoreExtStruct extends StructAbstract<IValue> {
    /**
     * Quasi constant : set by registerExtendedStruct
     */
    protected Map<ExtendedStructId, IStruct<? extends IValue>> fRegisteredStruct = new HashMap<ExtendedStructId, IStruct<? extends IValue>>();

    private CoreExtStruct(int pCoreStructId, int pExtendedIdLength) {
      super(pCoreStructId, pExtendedIdLength, null);
    }

    @Override
    public IValue readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
      throw new OException("Should never be called.");
    }

    @Override
    public int getPredefinedLentgh() {
      throw new OException("Should never be called.");
    }

    @Override
    public IValue toValue(Object pPojo, IValueOwner pOwner) {
      throw new OException("Should never be called.");
    }

    public int getExtendedIdLength() {
      return fPredefinedLength;
    }

    /**
     * Each overload builds a temporary id of its own length and relies on ExtendedStructId
     * equality, so an id registered with a different length is not found; an id that is not
     * registered returns null.
     */
    @SuppressWarnings("unchecked")
    public IStruct getStruct(byte pByte1) {
      return fRegisteredStruct.get(new ExtendedStructId(pByte1));
    }

    @SuppressWarnings("unchecked")
    public IStruct getStruct(byte pByte1, byte pByte2) {
      return fRegisteredStruct.get(new ExtendedStructId(pByte1, pByte2));
    }

    @SuppressWarnings("unchecked")
    public IStruct getStruct(byte pByte1, byte pByte2, byte pByte3) {
      return fRegisteredStruct.get(new ExtendedStructId(pByte1, pByte2, pByte3));
    }

    @SuppressWarnings("unchecked")
    public IStruct getStruct(byte pByte1, byte pByte2, byte pByte3, byte pByte4) {
      return fRegisteredStruct.get(new ExtendedStructId(pByte1, pByte2, pByte3, pByte4));
    }

    public IStruct getStruct(byte pByte1, byte pByte2, byte pByte3, byte pByte4, byte pByte5) {
      return fRegisteredStruct.get(new ExtendedStructId(pByte1, pByte2, pByte3, pByte4, pByte5));
    }

    /**
     * Synchronized, so concurrent registrations run one at a time; a second struct whose id is
     * already present raises OException.
     */
    synchronized void registerExtendedStruct(IStruct<? extends IValue> pStruct) {
      IStruct<? extends IValue> vOldStruct = fRegisteredStruct.put(pStruct.getExtendedStructId(), pStruct);
      if (vOldStruct != null)
        throw new OException("Conflicting ExtendedStruct declaration : new : " + pStruct + " - old: " + vOldStruct);
    }

    @Override
    public String toString() {
      return "EXTENDED_" + getExtendedIdLength();
    }
  }

  /**
   * Lengths outside 1 to 5 raise OException.
   */
  private static CoreExtStruct lookForCoreStruct(int pExtendedIdLength, int pPredefinedLength) {
    switch (pExtendedIdLength) {
    case 1:
      return EXTENDED_1;
    case 2:
      return EXTENDED_2;
    case 3:
      return EXTENDED_3;
    case 4:
      return EXTENDED_4;
    case 5:
      return EXTENDED_5;
    default:
      throw new OException();
    }
  }

  /**
   * Set in the constructor
   */
  protected int             fMainStructId;
  protected String          fName;

  private ExtendedStructId  fExtendedStructId;
  /**
   * Fixed payload size in bytes; getFullSerializedLentgh passes negative values through unchanged.
   */
  protected int             fPredefinedLength;

  /**
   * pCoreStructId must be between 0 and 255 to fit the core index; the slot is expected to be
   * empty, which the assert checks only when assertions are enabled.
   */
  protected StructAbstract(int pCoreStructId, int pPredefinedLength, String pName) {
    fMainStructId = pCoreStructId;
    assert (StructProvider.STRUCT_CORE_INDEX[pCoreStructId] == null);
    StructProvider.STRUCT_CORE_INDEX[pCoreStructId] = this;

    fPredefinedLength = pPredefinedLength;
    fExtendedStructId = null;
    fName = getDefaultStructName(pName);
  }

  protected StructAbstract(ExtendedStructId pExtendedId, int pPredefinedLength, String pName) {
    CoreExtStruct vCoreStruct = lookForCoreStruct(pExtendedId.getExtendedIdLength(), pPredefinedLength);
    fMainStructId = vCoreStruct.getCoreStructId();
    fPredefinedLength = pPredefinedLength;

    // Must be set before registering, because the holder reads the map key from
    // getExtendedStructId.
    fExtendedStructId = pExtendedId;
    vCoreStruct.registerExtendedStruct(this);
    fName = getDefaultStructName(pName);
  }

  public int getCoreStructId() {
    return fMainStructId;
  }

  public ExtendedStructId getExtendedStructId() {
    return fExtendedStructId;
  }

  public String getStructName() {
    return fName;
  }

  public int getPredefinedLentgh() {
    return fPredefinedLength;
  }

  /**
   * Adds one byte for the core id plus the extended id bytes: an extended id of length 2 with an
   * 8-byte payload gives 1 + 2 + 8 = 11, and a core-only struct with a 4-byte payload gives 5.
   */
  public int getFullSerializedLentgh() {
    if (fPredefinedLength < 0)
      return fPredefinedLength;
    int vOverhead = fExtendedStructId != null ? 1 + fExtendedStructId.getExtendedIdLength() : 1;
    return vOverhead + fPredefinedLength;
  }

  @Override
  public String toString() {
    return getStructName();
  }

  protected void addBindingClass(Class<?> pClass) {
    @SuppressWarnings("unchecked")
    Object old = StructProvider.POJOCLASS_STRUCT_BINDING.put(pClass, this);
    if (old != null)
      throw new OException("Pojo class " + pClass + " already binded with " + old);
  }

  /**
   * The supertype map is sorted so that lookups meet the most specific matching supertype first;
   * binding the same class twice raises OException.
   */
  protected void addBindingSuperClass(Class<?> pClass) {
    @SuppressWarnings("unchecked")
    Object old = StructProvider.POJOSUPERCLASS_STRUCT_BINDING.put(pClass, this);
    if (old != null)
      throw new OException("SuperPojo class " + pClass + " already binded with " + old);
  }

  /**
   * An explicit name wins; otherwise a leading "Struct", six characters, is cut from the simple
   * class name, so StructDate becomes Date.
   */
  protected String getDefaultStructName(String pName) {
    if (pName != null)
      return pName;
    String vName = getClass().getSimpleName();
    if (vName.startsWith("Struct"))
      return vName.substring(6);
    return vName;
  }

}
