package com.velvevo.src.feature.streams;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Extra streams of a content: appending and character streams.
 */
public interface IStreamsAspect {

  public static final ISrcAspectDef<IStreamsAspect> TYPE = new SrcAspectDef<>(IStreamsAspect.class, SrcAspectDef.READ_CONTENT | SrcAspectDef.WRITE_CONTENT, 1 | 4);

  /** Stream that appends to the current content. */
  public OutputStream newOutputStreamAppend(boolean pEnsureBuffered) throws Exception;

  public Reader newReader(String pEncoding) throws Exception;

  public Writer newWriter(String pEncoding) throws Exception;

  public Writer newWriterAppend(String pEncoding) throws Exception;
}
