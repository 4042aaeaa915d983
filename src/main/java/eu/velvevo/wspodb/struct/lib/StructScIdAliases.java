/*
 * Declares the struct named scIdAliases, passing the value class ValueScIdAliases to the generic
 * base.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;

/**
 * Struct of ValueScIdAliases.
 */
public class StructScIdAliases extends Struct<ValueScIdAliases> {

  public StructScIdAliases(ExtendedStructId pExtendedId) {
    super(pExtendedId, ValueScIdAliases.class, "scIdAliases");
  }
}
