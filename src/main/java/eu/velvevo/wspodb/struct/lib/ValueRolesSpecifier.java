/*
 * Keeps, per user or group name, two role lists: allowed and denied. They sit in sorted maps, so
 * users are serialized in name order. Setters copy the roles and mark the value dirty, while
 * saveRolesSpecif prunes empty lists. writeValue and initFromStream handle the allowed map, then
 * the denied map, always in that order. overrideRoles applies both maps to a set of roles.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueRolesSpecifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Roles allowed and denied per user (or group) on a content.
 */
public class ValueRolesSpecifier extends ValueUpdatableAbstract<ValueRolesSpecifier> implements IValueRolesSpecifier, IValueInitable {

  /**
   * Each stored list belongs to this value, because the setters store a copy and never the
   * caller's collection.
   */
  protected TreeMap<String, List<String>> fAllowed = new TreeMap<>();
  protected TreeMap<String, List<String>> fDenied = new TreeMap<>();

  @Override
  public IStruct<ValueRolesSpecifier> getStruct() {
    return WspOdbTypes.ROLES_SPECIFIER;
  }

  @Override
  public Collection<String> getAllowedRoles(String pUser) {
    // An undeclared user gets the shared immutable empty list, not a stored entry.
    return fAllowed.getOrDefault(pUser, Collections.emptyList());
  }

  @Override
  public Collection<String> getDeniedRoles(String pUser) {
    return fDenied.getOrDefault(pUser, Collections.emptyList());
  }

  @Override
  public Collection<String> getDeclaredUsers() {
    // The union of both key sets, sorted and without duplicates. A user with both allowed and
    // denied roles appears once.
    TreeSet<String> vUsers = new TreeSet<>(fAllowed.keySet());
    vUsers.addAll(fDenied.keySet());
    return vUsers;
  }

  @Override
  public void setAllowedRoles(String pUser, Collection<String> pRoles) {
    // A null collection stores an empty list, which keeps the user declared until saveRolesSpecif
    // drops it.
    fAllowed.put(pUser, pRoles == null ? new ArrayList<>() : new ArrayList<>(pRoles));
    setDirty();
  }

  @Override
  public void setDeniedRoles(String pUser, Collection<String> pRoles) {
    fDenied.put(pUser, pRoles == null ? new ArrayList<>() : new ArrayList<>(pRoles));
    setDirty();
  }

  @Override
  public void saveRolesSpecif() {
    // removeIf on values() removes whole map entries. The value is not marked dirty here.
    fAllowed.values().removeIf(List::isEmpty);
    fDenied.values().removeIf(List::isEmpty);
  }

  /** Adds the roles allowed to any of pForUsers, then removes the roles denied to any of them. */
  public void overrideRoles(Set<String> pSetToUpdate, String[] pForUsers) {
    // Two separate passes make denial win. For example, if user a allows edit and group g denies
    // edit, edit ends up removed whatever the order of pForUsers.
    for (String vUser : pForUsers)
      pSetToUpdate.addAll(getAllowedRoles(vUser));
    for (String vUser : pForUsers)
      pSetToUpdate.removeAll(getDeniedRoles(vUser));
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueRolesSpecifier>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueRolesSpecifier vFrom = (ValueRolesSpecifier) pFromValue;
    // Merges into this value's maps. Users of vFrom replace same-named entries and other users are
    // kept. Each entry goes through the setters, so lists are copied and the value becomes dirty.
    vFrom.fAllowed.forEach(this::setAllowedRoles);
    vFrom.fDenied.forEach(this::setDeniedRoles);
    return (RET) this;
  }

  protected static void writeMap(IStructWriter pWriter, Map<String, List<String>> pMap) {
    // Layout: the user count, then for each user its name, its role count and its roles. readMap
    // expects exactly this order.
    pWriter.addAsIntDynLength(pMap.size());
    for (Map.Entry<String, List<String>> vEntry : pMap.entrySet()) {
      pWriter.addAsString(vEntry.getKey());
      pWriter.addAsIntDynLength(vEntry.getValue().size());
      for (String vRole : vEntry.getValue())
        pWriter.addAsString(vRole);
    }
  }

  protected static void readMap(StructReader pReader, Map<String, List<String>> pMap) {
    // Counts down from the stored count and puts entries into the given map, so reading into a
    // non-empty map merges with it.
    for (int i = pReader.getAsIntDynLength(); i > 0; i--) {
      String vUser = pReader.getAsString();
      List<String> vRoles = new ArrayList<>();
      for (int j = pReader.getAsIntDynLength(); j > 0; j--)
        vRoles.add(pReader.getAsString());
      pMap.put(vUser, vRoles);
    }
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    writeMap(pWriter, fAllowed);
    writeMap(pWriter, fDenied);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    readMap(pReader, fAllowed);
    readMap(pReader, fDenied);
    // Values read from the database start clean. A stream from anywhere else leaves them dirty, so
    // they get saved.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
  }
}
