package com.velvevo.src.feature.streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stream helpers of the sources.
 */
public class SrcFeatureStreams {

  /**
   * Output stream that keeps the bytes written and hands them to
   * {@link IWriteFromInputAspect#writeFrom(java.io.InputStream)} when it is closed.
   */
  public static class RedirectOutpuStreamToWriteFrom extends ByteArrayOutputStream {
    protected IWriteFromInputAspect fTarget;

    public RedirectOutpuStreamToWriteFrom(IWriteFromInputAspect pTarget) {
      fTarget = pTarget;
    }

    @Override
    public void close() throws IOException {
      if (fTarget == null)
        return;
      IWriteFromInputAspect vTarget = fTarget;
      fTarget = null;
      try {
        vTarget.writeFrom(new ByteArrayInputStream(buf, 0, count));
      } catch (IOException | RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
  }
}
