package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.helpers.util.SrcContentNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Content of a source: a file (status 1), a folder (status 2) or nothing (status -1), with its
 * streams, children names and dates.
 */
public interface ISrcContent extends ISrcAspectable {

  public static final ISrcAspectDef<ISrcContent> TYPE = new SrcAspectDef<>(ISrcContent.class, SrcAspectDef.BIJECTION, 0);

  /** Content that does not exist. */
  public static final int CONTENTSTATUS_NULL = -1;
  /** Content with a stream (a file). */
  public static final int CONTENTSTATUS_EXIST = 1;
  /** Content without a stream (a folder). */
  public static final int CONTENTSTATUS_EXIST_NOCONTENT = 2;

  /** Shared content that never exists. */
  public static final ISrcContent NULL = new SrcContentNull();

  public String getContentName();

  public String getContentType() throws Exception;

  public long getContentSize() throws Exception;

  /** One of the CONTENTSTATUS_* values. */
  public int getContentStatus() throws Exception;

  public long getLastModif() throws Exception;

  /** Newest modification date of this content and all its descendants. */
  public long getTreeLastModif() throws Exception;

  /**
   * Names of the children with status pStatusChildren (0 = all), appended to pListToAppend when it
   * is not null. Null if this content cannot have children.
   */
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) throws Exception;

  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception;

  /** Stream that replaces the content. */
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception;

  public boolean createAsFile() throws Exception;

  public boolean createAsFolder() throws Exception;

  public boolean removeSrc() throws Exception;
}
