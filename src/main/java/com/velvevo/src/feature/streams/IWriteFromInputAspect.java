package com.velvevo.src.feature.streams;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.InputStream;

/**
 * Content that is written by reading a whole input stream.
 */
public interface IWriteFromInputAspect {

  public static final ISrcAspectDef<IWriteFromInputAspect> TYPE = new SrcAspectDef<>(IWriteFromInputAspect.class, SrcAspectDef.WRITE_CONTENT, 4);

  public void writeFrom(InputStream pIn) throws Exception;
}
