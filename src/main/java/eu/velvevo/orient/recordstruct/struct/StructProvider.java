package eu.velvevo.orient.recordstruct.struct;

import com.orientechnologies.common.exception.OException;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Static methode providor et indexes de toutes les struct sur la base des pojo
 *
 */
public class StructProvider {

  /**
   * One slot per unsigned core id byte, 0 to 255.
   */
  static final IStruct[]                        STRUCT_CORE_INDEX          = new IStruct[256];

  @SuppressWarnings("rawtypes")
  static final IdentityHashMap<Class<?>, IStruct<?>>       POJOCLASS_STRUCT_BINDING   = new IdentityHashMap<Class<?>, IStruct<?>>();

  /**
   * A supertype sorts after its subtypes, so iteration meets the most specific binding first: a
   * class with more supertypes comes first, and classes with as many come by name.
   */
  static final Comparator<Class<?>>                    CLASS_COMPARATOR = new Comparator<Class<?>>() {
                                                                             public int compare(Class<?> pClass1, Class<?> pClass2) {
                                                                               if (pClass1 == pClass2)
                                                                                 return 0;
                                                                               int vDiff = countSuperTypes(pClass2) - countSuperTypes(pClass1);
                                                                               return vDiff != 0 ? vDiff : pClass1.getName().compareTo(pClass2.getName());
                                                                             }
                                                                           };

  /** The supertypes of pClass, counted once per path, so that a subtype always counts more. */
  static int countSuperTypes(Class<?> pClass) {
    int vCount = 0;
    if (pClass.getSuperclass() != null)
      vCount += 1 + countSuperTypes(pClass.getSuperclass());
    for (Class<?> vInterface : pClass.getInterfaces())
      vCount += 1 + countSuperTypes(vInterface);
    return vCount;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  static final SortedMap<Class<?>, IStruct<?>> POJOSUPERCLASS_STRUCT_BINDING = new TreeMap<Class<?>, IStruct<?>>(CLASS_COMPARATOR);

  public static IStruct getStructByCoreId(byte pCoreStructId) {
    // Masking with 0xFF maps the signed byte to 0..255: (byte) -5 reads slot 251.
    return STRUCT_CORE_INDEX[pCoreStructId & 0xFF];
  }

  public static IStruct getStructByCoreId(int pCoreStructId) {
    return STRUCT_CORE_INDEX[pCoreStructId];
  }

  /**
   * Finds the struct for a pojo, a value or null.
   * @param pPojoObject
   * @return
   */
  @SuppressWarnings("rawtypes")
  public static IStruct<?> findStruct(Object pPojoObject) {
    // Null maps to the NULL struct, and an IValue already knows its struct.
    if (pPojoObject == null)
      return TypesPrimitives.NULL;
    else if (pPojoObject instanceof IValue)
      return ((IValue) pPojoObject).getStruct();
    else
      return findStructForClass(pPojoObject.getClass());
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static IStruct<?> findStructForClass(Class<?> pPojoClass) {
    // Exact class first, then the first superclass binding that accepts the class; null if neither
    // matches.
    IStruct vResult = POJOCLASS_STRUCT_BINDING.get(pPojoClass);
    if (vResult != null)
      return vResult;
    for (Map.Entry<Class<?>, IStruct<?>> vEntry : POJOSUPERCLASS_STRUCT_BINDING.entrySet()) {
      if (vEntry.getKey().isAssignableFrom(pPojoClass))
        return vEntry.getValue();
    }
    return vResult;

  }

  public static IValue<?> newValue(Object pPojoObject, IValueOwner pOwner) {
    return findStruct(pPojoObject).toValue(pPojoObject, pOwner);
  }


  /**
   * Class.forName initializes these classes; their static initializers construct the structs that
   * fill the indexes. Any failure is rethrown as OException.
   */
  public static void load() {
    try {
      Class.forName(TypesPrimitives.class.getName());
      Class.forName(TypesBase.class.getName());
    } catch (Exception e) {
      throw new OException(e);
    } // force le static initializer() des classes concernées...
  }
}
