package com.velvevo.m.bdp.module.save;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Incoming content, read once and cached so that several modules can read it (as a stream or as a DOM).
 */
public class HStreamHandler {

  protected InputStream fIn;

  protected byte[] fBytes;

  protected Document fDom;

  protected boolean fLoadXmlFailed;

  public HStreamHandler(InputStream pIn) {
    fIn = pIn;
  }

  protected byte[] xGetBytes() throws Exception {
    if (fBytes == null) {
      try (InputStream vIn = fIn) {
        fBytes = vIn.readAllBytes();
      }
    }
    return fBytes;
  }

  /** @return the whole content: the given stream if nobody read it yet, else a new stream over the cache. */
  public InputStream hGetLastInputStream() throws Exception {
    return fBytes == null ? fIn : new ByteArrayInputStream(fBytes);
  }

  /** @return a new stream over the cached content. */
  public InputStream hGetCachedInputStream() throws Exception {
    return new ByteArrayInputStream(xGetBytes());
  }

  /** @return the content parsed as XML (namespace aware), null if it is not well formed (see isLoadXmlFailed). */
  public Document getDom(String pUri) throws Exception {
    if (fDom == null && !fLoadXmlFailed) {
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      InputSource vSource = new InputSource(new ByteArrayInputStream(xGetBytes()));
      vSource.setSystemId(pUri);
      try {
        DocumentBuilder vBuilder = vFactory.newDocumentBuilder();
        vBuilder.setErrorHandler(new DefaultHandler());
        fDom = vBuilder.parse(vSource);
      } catch (org.xml.sax.SAXException e) {
        fLoadXmlFailed = true;
      }
    }
    return fDom;
  }

  public boolean isLoadXmlFailed() {
    return fLoadXmlFailed;
  }

  /** Closes the given stream and drops the cache. */
  public void hCloseAndPurgeCache() throws Exception {
    fIn.close();
    fBytes = null;
    fDom = null;
  }
}
