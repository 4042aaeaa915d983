/*
 * Reuses the workspace value unchanged but reports the derived workspace struct, cast through a
 * raw type to fit the inherited return type.
 */
package eu.velvevo.wspodb.struct.lib.drv;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.ValueWsp;

/**
 * Workspace extension of a derived workspace.
 */
public class ValueDrvWsp extends ValueWsp {

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public IStruct<ValueWsp> getStruct() {
    return (IStruct) WspOdbTypes.DRV_WSP;
  }
}
