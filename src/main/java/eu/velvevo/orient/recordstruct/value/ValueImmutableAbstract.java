/*
 * Base for values whose pojo is set at construction, or by a subclass through fPojo. copy and
 * attach return this same instance and ignore the new owner, so one instance can be referenced
 * from several places; copyFrom always throws. Equality requires the same struct instance and
 * equal pojos, and hashCode uses only the pojo, so equal values hash alike.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;

/**
 * Value whose pojo never changes once set: it has no owner and can be shared, so a copy is the
 * value itself.
 */
public abstract class ValueImmutableAbstract<T> extends ValueAbstract<T> {

  protected T fPojo;

  protected ValueImmutableAbstract() {
  }

  protected ValueImmutableAbstract(T pPojo) {
    fPojo = pPojo;
  }

  @Override
  public T getPojo() {
    return fPojo;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<T>> RET copy(IValueOwner pNewOwner, CopyObjective pObjective) {
    return (RET) this;
  }

  @Override
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pTemplate, CopyObjective pObjective) {
    throw new UnsupportedOperationException("Immutable value");
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<T>> RET attach(IValueOwner pOwner) {
    return (RET) this;
  }

  @Override
  public boolean equals(Object pObj) {
    if (pObj == this)
      return true;
    // A value of another class with the same struct and pojo is still unequal, because only
    // ValueImmutableAbstract instances can match.
    if (!(pObj instanceof ValueImmutableAbstract) || ((IValue<?>) pObj).getStruct() != getStruct())
      return false;
    Object vPojo = getPojo();
    return vPojo == null ? ((IValue<?>) pObj).getPojo() == null : vPojo.equals(((IValue<?>) pObj).getPojo());
  }

  @Override
  public int hashCode() {
    Object vPojo = getPojo();
    // A null pojo hashes to 0, which is consistent with equals treating two null pojos of the same
    // struct as equal.
    return vPojo == null ? 0 : vPojo.hashCode();
  }

  @Override
  public String toString() {
    return String.valueOf(getPojo());
  }
}
