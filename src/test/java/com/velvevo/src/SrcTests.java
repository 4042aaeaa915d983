package com.velvevo.src;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared helpers of the source tests: text read and written through the streams of a content.
 */
public class SrcTests {

  /** Text of the content, null if it has no stream. */
  public static String read(ISrcContent pContent) throws Exception {
    try (InputStream vIn = pContent.newInputStream(false)) {
      return vIn == null ? null : new String(vIn.readAllBytes(), UTF_8);
    }
  }

  public static void write(ISrcContent pContent, String pText) throws Exception {
    try (OutputStream vOut = pContent.newOutputStream(true)) {
      vOut.write(pText.getBytes(UTF_8));
    }
  }

  /** Sorted uris of the nodes. */
  public static List<String> uris(List<ISrcNode> pNodes) {
    List<String> vUris = new ArrayList<>();
    for (ISrcNode vNode : pNodes)
      vUris.add(vNode.getSrcUri());
    vUris.sort(null);
    return vUris;
  }
}
