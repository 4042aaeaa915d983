/*
 * Runs a live-collaboration service that exchanges JSON objects over one socket with a NodeJS
 * server. That server is either a distant one named by "host:port" or a local process this service
 * launches and waits to be called back by. xServerConnect opens the socket, builds the shared
 * writer and starts a daemon LiveCollabMessagesHandler thread that reads the server's messages;
 * waiting threads pair with that thread through wait/notify on the handler object. connectRequest
 * sends a newClient message and returns its token only after an ack, while checkPerm requests are
 * answered by CheckPerm on the same writer, which every sender locks. Settings come from
 * IServiceData fields filled through setters and read by getters that fall back on failure.
 */
package eu.velvevo.wsp.service.liveCollab;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SvcLiveCollab extends SvcWspBase {

  /**
   * Port passed to the local server with --port when the serverPort setting is missing or not an
   * integer.
   */
  private static final Integer DEFAULT_SERVER_PORT = 8120;

  protected IServiceData fScriptPath;
  protected IServiceData fDistantServer;
  protected IServiceData fServerScriptPath;
  protected IServiceData fServerPort;
  protected IServiceData fServerLogPath;
  protected IServiceData fServerLogDebug;
  protected IServiceData fNodeJsExePath;
  protected IServiceData fNodeJsLibPath;
  protected IServiceData fNodeJsDebugMode;

  protected final Object fLiveCollabConnectLock = new Object();
  protected Socket fLiveCollabConnection;
  protected OutputStreamWriter fLiveCollabMessageWriter;
  protected LiveCollabMessagesHandler fLiveCollabMessageHandler;
  /**
   * Web socket URL announced by the server in its "context" message; xServerConnect resets it to
   * null before each new link so success is judged only on a fresh announcement.
   */
  protected String fLiveCollabWsUrl;
  /**
   * Set by the reading thread on an "ack" message and cleared by connectRequest before each send,
   * so an earlier ack cannot answer a later request.
   */
  protected boolean fLiveCollabAck;

  @Override
  public ISvcDialog newDialog() {
    return new SvcLiveCollabDialog(this);
  }

  /**
   * Returns a fresh UUID token once the NodeJS server has acknowledged the newClient message for
   * this account and client id, or null if no link can be made or no ack comes within 1000 ms;
   * being synchronized, only one request waits for an ack at a time.
   */
  public synchronized String connectRequest(String pAccount, String pRequestClientId) throws Exception {
    if (fLiveCollabConnection == null && !xServerConnect()) {
      // Le serveur n'a pas pu être démarré.
      return null;
    }

    if (fLiveCollabConnection != null) {
      // xServerConnect replaces fLiveCollabConnection, so the next check tests the new socket;
      // with a distant server a closed link is not reopened here and the request fails.
      if (fLiveCollabConnection.isClosed() && getDistantServer() == null) {
        // Sans serveur distant, relance le serveur local s'il n'est plus connecté.
        xServerConnect();
      }
      if (fLiveCollabConnection.isClosed()) {
        LogMgr.publishException("Unable to connect to the NodeJS server");
        return null;
      }
    }

    String vToken = UUID.randomUUID().toString();
    Map<String, Object> vMessage = new HashMap<>();
    vMessage.put("type", "newClient");
    vMessage.put("account", pAccount);
    vMessage.put("clientId", pRequestClientId);
    vMessage.put("timestamp", new Date().getTime());
    vMessage.put("token", vToken);
    JsonSerializer vSerializer = new JsonSerializer(fLiveCollabMessageWriter);
    // The handler's lock is taken before the send so the ack's notify cannot fire between sending
    // and waiting; the writer is locked separately because CheckPerm writes to it from the reading
    // thread.
    synchronized (fLiveCollabMessageHandler) {
      fLiveCollabAck = false;
      synchronized (fLiveCollabMessageWriter) {
        vSerializer.val(vMessage);
        fLiveCollabMessageWriter.flush();
      }
      // Any message wakes the wait, not only an ack, so it waits again until the ack or the end of
      // the 1000 ms.
      try {
        // Attend l'acquittement du serveur NodeJS
        long vEnd = System.currentTimeMillis() + 1000;
        while (!fLiveCollabAck && System.currentTimeMillis() < vEnd) {
          fLiveCollabMessageHandler.wait(Math.max(1, vEnd - System.currentTimeMillis()));
        }
      } catch (Exception e) {
        LogMgr.publishException(e, "LiveCollab acknoledgement connection failed.");
        vToken = null;
      }
      // On an exception the token was nulled, so null is returned even if the ack arrived.
      return fLiveCollabAck ? vToken : null;
    }
  }

  /**
   * Marks the current handler as stopped so the SocketException caused by closing its socket is
   * not logged, then opens a new link through xServerConnect, whose result is not checked.
   */
  synchronized void reconnectServer() throws Exception {
    // Deconnecte et meurt
    if (fLiveCollabConnection != null && fLiveCollabConnection.isConnected()) {
      fLiveCollabMessageHandler.stopped();
      fLiveCollabConnection.close();
    }
    // Reconnecte
    xServerConnect();
  }

  /**
   * Démarrage du serveur Javascript
   */
  public synchronized Socket xStartLocalServer() throws Exception {
    // Open a port for handling socket
    ServerSocket vServerSocket = new ServerSocket(0);

    // Port 0 lets the system pick a free port for the listening socket; its number goes to the
    // NodeJS process as --systemClientPort so the process can connect back. With default settings
    // and no debug flags the command is the node executable, the script, --port 8120 and
    // --systemClientPort with the picked port, for example 50123.
    ArrayList<String> vArgs = new ArrayList<>();
    vArgs.add(getNodeJsExePath());
    if (getNodeJsDebugMode()) {
      vArgs.add("--debug");
    }
    vArgs.add(getServerScriptPath());
    vArgs.add("--port");
    vArgs.add(String.valueOf(getServerPort()));
    vArgs.add("--systemClientPort");
    vArgs.add(String.valueOf(vServerSocket.getLocalPort()));
    if (getServerLogDebug()) {
      vArgs.add("--logDebug");
      vArgs.add("true");
    }
    String vLogPath = getServerLogPath();
    if (vLogPath != null) {
      vArgs.add("--logPath");
      // The log path is made absolute against this JVM's directory because the process runs in the
      // script's directory, where a relative path would resolve differently.
      vArgs.add(new File(vLogPath).getCanonicalPath());
    }

    ProcessBuilder vProcessBuilder = new ProcessBuilder(vArgs);
    vProcessBuilder.redirectErrorStream(true);

    // Define the NODE_PATH
    String vNodeLibPath = getNodeJsLibPath();
    if (vNodeLibPath != null) {
      vProcessBuilder.environment().put("NODE_PATH", vNodeLibPath);
    }

    // Defines the right directory in case of relative path in the server script path
    File vServerScriptFile = new File(getServerScriptPath());
    vProcessBuilder.directory(vServerScriptFile.getParentFile());

    // Run the process
    vProcessBuilder.start();

    // Waits the node server.js connection.
    vServerSocket.setSoTimeout(2000);
    // accept blocks at most 2000 ms; if the process has not connected by then, the timeout
    // exception reaches xServerConnect, which logs it and returns false.
    Socket vConnection = vServerSocket.accept();

    return vConnection;
  }

  /**
   * Opens the link to the distant server, or starts the local one, then waits up to 1000 ms for
   * the context message; returns true only if that message set the web socket URL, and false on
   * any exception, which is logged.
   */
  public synchronized boolean xServerConnect() throws Exception {
    try {
      // Connecte le service au serveur distant ou local
      String vDistantServer = getDistantServer();
      if (vDistantServer != null) {
        // The setting is split on ':', so "localhost:9000" gives host localhost and port 9000; a
        // value without a port or with a non-numeric port throws and is caught below.
        String[] vHostPort = vDistantServer.split(":");
        fLiveCollabConnection = new Socket(vHostPort[0], Integer.valueOf(vHostPort[1]));
      } else {
        // Serveur local
        fLiveCollabConnection = xStartLocalServer();
      }

      fLiveCollabMessageWriter = new OutputStreamWriter(fLiveCollabConnection.getOutputStream());
      fLiveCollabWsUrl = null;
      // The handler thread starts in its constructor and captures fLiveCollabConnection, which
      // must already hold the new socket at this point.
      fLiveCollabMessageHandler = new LiveCollabMessagesHandler(new InputStreamReader(fLiveCollabConnection.getInputStream(), "UTF-8"), getRepository(null));
      synchronized (fLiveCollabMessageHandler) {
        // Attend le message de contexte (wsUrl)
        fLiveCollabMessageHandler.wait(1000);
      }
      return fLiveCollabWsUrl != null;
    } catch (Exception e) {
      LogMgr.publishException(e, "Fail to connect to the NodeJS server");
      return false;
    }
  }

  @Override
  public void unloadService() throws Exception {
    // The handler is marked stopped before the socket is closed so the read failure that follows
    // is not logged as an error.
    if (fLiveCollabMessageHandler != null) {
      fLiveCollabMessageHandler.stopped();
    }
    if (fLiveCollabConnection != null) {
      fLiveCollabConnection.close();
    }
  }

  public String getServerWsUrl() {
    return fLiveCollabWsUrl;
  }

  public String getDistantServer() {
    try {
      // An empty value, or any failure to read the setting, yields null, which makes the service
      // start a local server instead.
      String vDistantServer = fDistantServer.getString(null, null, null);
      return vDistantServer.length() > 0 ? vDistantServer : null;
    } catch (Exception e) {
      return null;
    }
  }

  public void setDistantServer(IServiceData pDistantServer) {
    fDistantServer = pDistantServer;
  }

  public String getServerScriptPath() {
    try {
      return SystemPropsParser.replaceProps(fServerScriptPath.getString(null, null, null));
    } catch (Exception e) {
      return null;
    }
  }

  public void setServerScriptPath(IServiceData pServerScriptPath) {
    fServerScriptPath = pServerScriptPath;
  }

  public int getServerPort() {
    try {
      // Any failure, such as a missing setting or a value like "abc", falls back to
      // DEFAULT_SERVER_PORT.
      return Integer.valueOf(fServerPort.getString(null, null, null));
    } catch (Exception e) {
      return DEFAULT_SERVER_PORT;
    }
  }

  public void setServerPort(IServiceData pServerPort) {
    fServerPort = pServerPort;
  }

  public String getServerLogPath() {
    try {
      // System properties in the setting are replaced before use; a missing or failing setting
      // gives null, which leaves out --logPath.
      return SystemPropsParser.replaceProps(fServerLogPath.getString(null, null, null));
    } catch (Exception e) {
      return null;
    }
  }

  public void setServerLogPath(IServiceData pServerLogPath) {
    fServerLogPath = pServerLogPath;
  }

  public String getNodeJsExePath() {
    try {
      return SystemPropsParser.replaceProps(fNodeJsExePath.getString(null, null, null));
    } catch (Exception e) {
      return null;
    }
  }

  public boolean getServerLogDebug() {
    try {
      // Only the exact string "true" turns the flag on; "TRUE" or any failure gives false.
      return fServerLogDebug.getString(null, null, null).equals("true");
    } catch (Exception e) {
      return false;
    }
  }

  public void setServerLogDebug(IServiceData pServerLogDebug) {
    fServerLogDebug = pServerLogDebug;
  }

  public void setNodeJsExePath(IServiceData pNodeExePath) {
    fNodeJsExePath = pNodeExePath;
  }

  public String getNodeJsLibPath() {
    try {
      // A null result leaves NODE_PATH as the new process inherits it from this JVM's environment.
      return SystemPropsParser.replaceProps(fNodeJsLibPath.getString(null, null, null));
    } catch (Exception e) {
      return null;
    }
  }

  public void setNodeJsLibPath(IServiceData pNodeLibPath) {
    fNodeJsLibPath = pNodeLibPath;
  }

  public boolean getNodeJsDebugMode() {
    try {
      return fNodeJsDebugMode.getString(null, null, null).equals("true");
    } catch (Exception e) {
      return false;
    }
  }

  public void setNodeDebugMode(IServiceData pNodeDebugMode) {
    fNodeJsDebugMode = pNodeDebugMode;
  }

  /**
   * Thread d'écoute des message du NodeJS
   */
  class LiveCollabMessagesHandler extends Thread {
    protected Reader fReader;
    protected IRepository fRepository;
    /**
     * Set by stopped() before a deliberate close so the SocketException that ends the read loop is
     * not logged.
     */
    protected boolean fStopped;
    /** The link this handler reads, closed when it ends even if the service has opened another. */
    protected Socket fConnection = fLiveCollabConnection;

    LiveCollabMessagesHandler(Reader pReader, IRepository pRepository) {
      super(LiveCollabMessagesHandler.class.getSimpleName());
      this.fReader = pReader;
      this.fRepository = pRepository;
      this.setDaemon(true);
      this.start();
    }

    /**
     * Reads characters until end of stream and tries to parse the buffer as a JSON object at every
     * '}', emptying the buffer afterwards whether or not it parsed, so a message is read whole
     * only if its first '}' is its last. Each parsed message, of any type, then notifies a thread
     * waiting on this handler.
     */
    public void run() {
      try {
        BufferedReader vBufReader = new BufferedReader(fReader);
        int c;
        StringBuffer vBuffer = new StringBuffer();
        JsonParser vParser = new JsonParser();
        while ((c = vBufReader.read()) != -1) {
          vBuffer.append((char) c);
          if (c == '}') {
            Map<String, Object> vMessage = null;
            try {
              // A message is found.
              vMessage = (Map<String, Object>) vParser.parseValue(vBuffer);
              String vType = (String) vMessage.get("type");
              // A message without a "type" throws here; the exception is logged and the buffer
              // dropped.
              if (vType.equals("context")) {
                // Connexion initiale
                fLiveCollabWsUrl = (String) vMessage.get("wsUrl");
              } else if (vType.equals("checkPerm")) {
                // Vérification de la perm
                ISvcExecutor vExecutor = (ISvcExecutor) fRepository.getUniverse().getService("executor");
                // checkPerm requests run the CheckPerm task wrapped in the session context of the
                // executor service.
                vExecutor.wrapSessionContext(new CheckPerm(vMessage, fRepository)).run();
              } else if (vType.equals("ack")) {
                // ack du msg
                fLiveCollabAck = true;
              }
              synchronized (this) {
                // Réveille l'attente en cours (contexte ou ack)
                this.notify();
              }
            } catch (Exception e) {
              LogMgr.publishException(e, "Fail to read the live collab message: " + vBuffer.toString());
            } finally {
              vBuffer.setLength(0);
            }
          }
        }
      } catch (SocketException e) {
        // Connection fermée normalement (le serveur nodeJS meurt)
        if (!fStopped) {
          LogMgr.publishException(e, "Fail to read the live collab socket.");
        }
      } catch (Exception e) {
        // Exception inconnue
        LogMgr.publishException(e, "Fail to read the NodeJs process message.");
      } finally {
        try {
          fConnection.close();
        } catch (Exception e) {
          // Ignore
        }
      }
    }

    public void stopped() {
      fStopped = true;
    }
  }

  /**
   * Vérifie la permission d'observation d'un utilisateur sur un atelier.
   */
  class CheckPerm implements Runnable {
    protected Map<String, Object> fMessage;
    protected IRepository fRepository;

    public CheckPerm(Map<String, Object> pMessage, IRepository pRepository) {
      this.fMessage = pMessage;
      this.fRepository = pRepository;
    }

    /**
     * Answers a checkPerm message with a hasPerm message carrying its clientId, wspCd and a
     * boolean value, acting as the user of the message's account during the check. Without
     * enhanced security the value is true; with it, the roles on the workspace root node decide,
     * and a permission not configured for them is logged and sent as false.
     */
    public void run() {
      String vAccount = (String) fMessage.get("account");
      String vClientId = (String) fMessage.get("clientId");
      String vWspCd = (String) fMessage.get("wspCd");
      try {
        ThreadUser.setUser(fRepository.getUniverse().getUser(vAccount));
        IHWorkspace vWorkspace = fRepository.getWsp(vWspCd, true);

        Boolean vHasPerm = Boolean.TRUE;
        if(ScSecurity.isEnhancedSecurity()) {
          RolesSet vRoles = SrcFeatureRoles.getRoles(vWorkspace.findNodeByUri(""));
          vHasPerm = vWorkspace.getExtPoints().hasPermission(SvcLiveCollabPermReg.OBSERVE, vRoles);
          if (vHasPerm == null) {
            LogMgr.publishTrace("Permission '%s' not configured for roles : %s", ILogMsg.LogType.Warning, SvcLiveCollabPermReg.OBSERVE, vRoles);
          }
        }
        Map<String, Object> vHasPermMessage = new HashMap<>();
        vHasPermMessage.put("type", "hasPerm");
        vHasPermMessage.put("clientId", vClientId);
        vHasPermMessage.put("wspCd", vWspCd);
        // On passe à true uniquement si la valeur vaut true. (Si elle est à false ou à null, on la met à false)
        vHasPermMessage.put("value", vHasPerm != null && vHasPerm);

        JsonSerializer vSerializer = new JsonSerializer(fLiveCollabMessageWriter);
        // The writer is locked because connectRequest writes newClient messages to the same stream
        // from other threads.
        synchronized (fLiveCollabMessageWriter) {
          vSerializer.val(vHasPermMessage);
          fLiveCollabMessageWriter.flush();
        }
      } catch (Exception e) {
        // On an exception no reply is sent; the failure is only logged.
        LogMgr.publishException(e, "Fail to check the permission for the workspace: " + vWspCd);
      } finally {
        // Clearing the user keeps the account from staying set on this thread after the check.
        ThreadUser.setUser(null);
      }
    }
  }
}
