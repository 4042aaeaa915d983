package eu.velvevo.wspodb.struct;

import eu.velvevo.orient.manager.blob.IValueBlob;

/**
 * Workspace extension of the root content of a workspace.
 */
public interface IValueWsp {

  public String getTitle();

  public void setTitle(String pTitle);

  public String getDescription();

  public void setDescription(String pDesc);

  public IValueBlob getWspMeta();

  public IValueStamp getStamp();
}
