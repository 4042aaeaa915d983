/*
 * Receives the serialized form of a value: IValue.writeValue pushes its content through these
 * calls, where startValue and endValue name the IStruct being written, and the adders in between
 * take primitives, strings, chars, byte arrays, nested values and dynamic-length integers.
 */
package eu.velvevo.orient.recordstruct.impl;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;

public interface IStructWriter {

  void startValue(IStruct<?> pStruct, int pStInfo);

  void endValue(IStruct<?> pStruct);

  void addAsValueOrNull(IValue pValue);

  void addAsValue(IValue<?> pValue, byte[] pBuffer, int pOffset, int pLen);

  void addAsIntDynLength(int pValue);

  void addAsLongDynLength(long pValue);

  void addAsByteArray(byte[] pBuffer);

  void addAsByte(byte pValue);

  void addAsBoolean(boolean pValue);

  void addAsChar(char pValue);

  void addAsInteger(int pValue);

  void addAsLong(long pValue);

  void addAsShort(short pValue);

  void addAsString(String pValue);

  void writeChars(CharSequence pCs);

  void info(String pMsg);
}
