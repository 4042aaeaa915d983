package eu.velvevo.wspodb.struct;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueExtendable;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;

import java.util.Iterator;

/**
 * Source content of a workspace tree: name, status (-1 absent, 1 file, 2 folder), binary content,
 * last modification, children by name and extensions. Its implementations are value owners.
 */
public interface IValueSrcContent<T> extends IValueExtendable<T> {

  public IDatabase getDb();

  /** Record holding this value. */
  public IRecordStruct<IValue<?>> getRecord();

  public IRecordStruct<IValue<?>> getMainRecord();

  public String getContentName();

  public void setContentName(String pName);

  public int getContentStatus();

  public void setContentStatus(int pStatus);

  /** The binary content, null if none. */
  public ValueBlob getContent();

  public ValueBlob getOrCreateContent();

  /** Removes the binary content. */
  public void resetContent();

  public long getLastModif();

  public void setLastModif(long pLastModif);

  /** Sets the last modification to now. */
  public void updateLastModif();

  /** Last modification of this content and of its existing descendants. */
  public long getTreeLastModif();

  public String getLastUser();

  public void setLastUser(String pUser);

  public IValueSrcContent<?> getChild(String pName);

  /** Links pChild as the child pName and returns the previous child of that name, or null. */
  public IValueSrcContent<?> putChild(String pName, IValueSrcContent<?> pChild);

  public void removeChild(String pName);

  public Iterator<IValueSrcContent<?>> getChildrenIterator();

  /** True for an absent content that has never existed (it only holds a path). */
  public boolean isPhantomNode();
}
