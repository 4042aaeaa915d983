package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * Value built by its struct with a no-arg constructor and then initialised from a stream or a pojo.
 */
public interface IValueInitable {

  /**
   * @param pLen length of the stored content
   * @param pInitFromDb true when read from the database (the value is then not dirty)
   */
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb);

  public void initFromPojo(IStruct<?> pStruct, Object pPojo);
}
