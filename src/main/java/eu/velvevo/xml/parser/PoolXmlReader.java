package eu.velvevo.xml.parser;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Pools of SAX readers, one per setting (namespace aware, validating).
 */
public class PoolXmlReader {

  protected static final PoolXmlReader sSingleton = new PoolXmlReader();

  @SuppressWarnings("unchecked")
  protected final Queue<XMLReader>[] fPools = new Queue[]{new ConcurrentLinkedQueue<>(), new ConcurrentLinkedQueue<>(), new ConcurrentLinkedQueue<>(), new ConcurrentLinkedQueue<>()};

  public static PoolXmlReader singleton() {
    return sSingleton;
  }

  /** A reader taken from the pool (or created), which goes back to the pool at the end of its parse. */
  public XMLReader popXmlReaderAutoPooling(boolean pNamespaceAware, boolean pValidating) throws Exception {
    Queue<XMLReader> vPool = fPools[(pNamespaceAware ? 1 : 0) + (pValidating ? 2 : 0)];
    XMLReader vReader = vPool.poll();
    if (vReader == null) {
      SAXParserFactory vFactory = SAXParserFactory.newInstance();
      vFactory.setNamespaceAware(pNamespaceAware);
      vFactory.setValidating(pValidating);
      vReader = vFactory.newSAXParser().getXMLReader();
    }
    return new XMLFilterImpl(vReader) {
      @Override
      public void parse(InputSource pInput) throws SAXException, java.io.IOException {
        try {
          super.parse(pInput);
        } finally {
          vPool.add(getParent());
        }
      }
    };
  }
}
