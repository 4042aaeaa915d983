package eu.velvevo.orient.recordstruct;

/**
 * Visitor of a value tree (see IValue.accept).
 */
public interface IValueVisitor {

  /**
   * gotoNext continues the visit, skipChildren continues without the children of the value,
   * stopVisiting ends the whole visit.
   */
  public static enum Result {
    gotoNext, skipChildren, stopVisiting;

    /** Result to give back to the parent: skipChildren only concerns the visited value. */
    public Result returnResult() {
      return this == skipChildren ? gotoNext : this;
    }
  }

  public Result visitValue(IValue<?> pValue);
}
