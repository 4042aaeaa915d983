package eu.velvevo.orient;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the storage tests: drivers on one database in a temporary folder, closed after each test.
 */
public abstract class TempDb {
  @Rule
  public TemporaryFolder fTmp = new TemporaryFolder();
  protected List<DbDriver> fDrivers = new ArrayList<>();

  /** A new driver on the test database; the drivers opened before are closed, so this reopens it. */
  protected DbDriver driver() {
    closeDrivers();
    DbDriver vDriver = new DbDriver("test", "local:" + fTmp.getRoot() + "/db");
    fDrivers.add(vDriver);
    return vDriver;
  }

  /** Saves pValue as the value of a new record of cluster "default". */
  protected static ORID save(IDatabase pDb, IValue<?> pValue) {
    IRecordStruct<IValue<?>> vRec = pDb.newRecord("default");
    vRec.setValue(pValue);
    pDb.save(vRec);
    return vRec.getIdentity().copy();
  }

  @After
  public void closeDrivers() {
    for (DbDriver vDriver : fDrivers) {
      vDriver.close();
    }
    fDrivers.clear();
  }
}
