package eu.velvevo.orient.tools.check;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;

/**
 * Visits the values of a record and runs the ICheckValueAdapter of each value and of its struct.
 */
public class CheckDbVisitor implements IValueVisitor {

  protected CheckDb fCheckDb;
  protected StringBuilder fOutput;

  public CheckDbVisitor(CheckDb pCheckDb, StringBuilder pOutput) {
    fCheckDb = pCheckDb;
    fOutput = pOutput;
  }

  public StringBuilder getOutput() {
    return fOutput;
  }

  @Override
  public Result visitValue(IValue<?> pValue) {
    ICheckValueAdapter vAdapter = pValue.getAdapted(ICheckValueAdapter.class);
    if (vAdapter != null) vAdapter.checkValue(fCheckDb, pValue, fOutput);
    if (pValue.getStruct() instanceof ICheckValueAdapter) ((ICheckValueAdapter)pValue.getStruct()).checkValue(fCheckDb, pValue, fOutput);
    return Result.gotoNext;
  }
}
