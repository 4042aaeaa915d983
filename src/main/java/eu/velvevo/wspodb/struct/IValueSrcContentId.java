/*
 * Adds a ValueScId identifier and a root and a content stamp to a source-content value.
 */
package eu.velvevo.wspodb.struct;

import eu.velvevo.wspodb.struct.lib.ValueScId;

public interface IValueSrcContentId<T> extends IValueSrcContent<T> {
  public ValueScId getScId();
  public IValueStamp getRootStamp();
  public IValueStamp getContentStamp();
}
