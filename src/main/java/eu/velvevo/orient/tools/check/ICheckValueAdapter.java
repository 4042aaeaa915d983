package eu.velvevo.orient.tools.check;

import eu.velvevo.orient.recordstruct.IValue;

/**
 * Offered by a value (through getAdapted) or by its struct to append the problems it finds to a CheckDb report.
 */
public interface ICheckValueAdapter {

  public void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults);
}
