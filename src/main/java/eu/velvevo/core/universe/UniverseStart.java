/*
 * Boots the server from an XML configuration. start resolves the configuration file and data
 * folder, parses the document with this handler, then serve binds Jetty to localhost on the port
 * from the root element. Each child of the root sets the auth connector, registers a reader or
 * sender by key, or hands its fragment to a loader created by class name. The loaders are kept in
 * order so that serve can mount each loaded source system and stop can close each loaded database
 * driver.
 */
package eu.velvevo.core.universe;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.IAuthConnector;
import eu.velvevo.core.execframe.httpservlet.IParamsReaderHttp;
import eu.velvevo.core.execframe.httpservlet.SrcNodeHttpServlet;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wspodb.auth.AuthConnectorOdb;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.xml.sax.Attributes;

/**
 * Start of the server. Arguments: the configuration (default conf/universe.xml) and the data folder (default data, as
 * ${data.dir}). Each child of the root goes to its loader; the services are served at http://localhost:port/s/{code},
 * the publication roots at http://localhost:port/{nameFolder}/.
 */
public class UniverseStart extends FragmentSaxHandlerBase {

  protected final Universe fUniverse = new Universe();

  protected ISrcNode fDocSource;

  protected int fPort;

  protected IAuthConnector fAuthConnector;

  protected final Map<String, IParamsReaderHttp> fReaders = new HashMap<>();

  protected final Map<String, SenderHttpResponseBase> fSenders = new HashMap<>();

  protected final List<IFragmentSaxHandler> fLoaders = new ArrayList<>();

  protected Server fServer;

  public static void main(String[] pArgs) throws Exception {
    UniverseStart vStart = start(pArgs);
    // The hook runs stop when the JVM shuts down; join keeps main waiting until the server ends.
    Runtime.getRuntime().addShutdownHook(new Thread(vStart::stop));
    vStart.fServer.join();
  }

  /** Reads the configuration and starts serving it; returns without waiting. */
  public static UniverseStart start(String[] pArgs) throws Exception {
    File vConf = new File(pArgs.length > 0 ? pArgs[0] : "conf/universe.xml").getCanonicalFile();
    // Set before the parse, so the canonical data path is already in place when the configuration
    // is read.
    System.setProperty("data.dir", new File(pArgs.length > 1 ? pArgs[1] : "data").getCanonicalPath());
    UniverseStart vStart = new UniverseStart();
    vStart.fDocSource = FsMiniFactory.newNodeFromCanonicalFile(vConf.getParentFile(), true).findNodeByUri(vConf.getName());
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    try (InputStream vIn = vStart.fDocSource.newInputStream(true)) {
      vFactory.newSAXParser().parse(vIn, vStart);
    }
    vStart.serve();
    return vStart;
  }

  /** Starts the server. */
  protected void serve() throws Exception {
    fServer = new Server(new InetSocketAddress("localhost", fPort));
    ServletContextHandler vContext = new ServletContextHandler();
    // All service requests under /s/ share the readers and senders collected during the parse.
    vContext.addServlet(new ServletHolder(new ExecFrameHttpServlet(fUniverse, fAuthConnector, fReaders, fSenders)), "/s/*");
    for (IFragmentSaxHandler vLoader : fLoaders) {
      // Only loaders that expose a loaded object take part; the others give null and are skipped.
      Object vObj = vLoader instanceof IObjectLoader ? ((IObjectLoader<?>) vLoader).getLoadedObject() : null;
      // Each source system declared (the publication roots) is served read-only under its folder name.
      if (vObj instanceof ISrcSystem) vContext.addServlet(new ServletHolder(new SrcNodeHttpServlet(fUniverse, fAuthConnector, (ISrcNode) vObj)), "/" + ((ISrcNode) vObj).getContentName() + "/*");
    }
    fServer.setHandler(vContext);
    fServer.start();
  }

  /** Stops the server, then the services, and closes the drivers. */
  public void stop() {
    try {
      // A failure to stop the server is published, so the services and drivers are still released.
      fServer.stop();
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
    fUniverse.unloadServices();
    for (IFragmentSaxHandler vLoader : fLoaders) {
      Object vObj = vLoader instanceof IObjectLoader ? ((IObjectLoader<?>) vLoader).getLoadedObject() : null;
      // Drivers close only after the services are unloaded, so they are still open while services
      // unload.
      if (vObj instanceof IDbDriver) ((IDbDriver) vObj).close();
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // The port attribute is required: a missing or non-numeric value makes parseInt throw, and
      // the start fails.
      fPort = Integer.parseInt(pAttributes.getValue("port"));
      return true;
    }
    if (pLocalName.equals("authConnector")) {
      fAuthConnector = new AuthConnectorOdb(pAttributes.getValue("orientDbDriver"), Boolean.parseBoolean(pAttributes.getValue("checkAuth")));
    } else if (pLocalName.equals("reader")) {
      // A duplicate key keeps the last class declared; the same holds for senders.
      fReaders.put(pAttributes.getValue("key"), newInstance(pAttributes.getValue("class")));
    } else if (pLocalName.equals("sender")) {
      fSenders.put(pAttributes.getValue("key"), newInstance(pAttributes.getValue("class")));
    } else {
      // Any other element names its loader class. The loader first gets this start element itself,
      // then takes over the rest of the fragment as sub-handler.
      IFragmentSaxHandler vLoader = newInstance(pAttributes.getValue("loader"));
      // Initialized before it sees its first element, so the universe and the document source are
      // set while it handles the root.
      if (vLoader instanceof UniverseSubLoaderBase) ((UniverseSubLoaderBase) vLoader).initLoader(fUniverse, fDocSource);
      vLoader.startElement(pUri, pLocalName, pQName, pAttributes);
      setSubHandler(vLoader);
      fLoaders.add(vLoader);
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  protected static <T> T newInstance(String pClassName) throws Exception {
    // The class needs an accessible no-argument constructor; the unchecked cast only fails where
    // the caller assigns the result to a type it is not.
    return (T) Class.forName(pClassName).getDeclaredConstructor().newInstance();
  }
}
