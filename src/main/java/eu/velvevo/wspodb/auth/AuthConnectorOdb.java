package eu.velvevo.wspodb.auth;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.httpservlet.IAuthConnector;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.auth.AuthConnectorBasic;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authentificateur standard Odb.
 *
 * <p>Selon le paramètre {@link #fCheckAuth}, associe ou pas un user basic en base (via
 * l'authentification par défaut de {@link AuthConnectorBasic}). Si pas d'authentification le user
 * est l'user anonyme.
 */
public class AuthConnectorOdb extends AuthConnectorBasic implements IAuthConnector {
  /** Nom du driver de base de donnée ODB (permet de récupérer la base pour le thread courant) */
  protected String fDbDriverName;

  /**
   * Resolved once in the constructor and never null afterwards, since the constructor throws when
   * the name is not declared.
   */
  protected IDbDriver fDbDriver;

  /** Faut-il vérifier l'authentification des users ? */
  protected boolean fCheckAuth;

  public AuthConnectorOdb(String pDbDriverName, boolean pCheckAuth) {
    fDbDriverName = pDbDriverName;
    fCheckAuth = pCheckAuth;
    fDbDriver = DbDriverProvider.getDbDriver(fDbDriverName);
    // Failing here rejects an undeclared driver name when the connector is built, not on the first
    // request.
    if (fDbDriver == null) throw LogMgr.newException("Orient dbDriver '" + fDbDriverName + "' not declared in DbDriverProvider.");
  }

  @Override
  public IUser openAuthenticatedSession(
      HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame)
      throws Exception {
    // effectue la connexion à la base dans le thread courant
    fDbDriver.openThreadLocalDatabase();
    // The database is opened before branching, so anonymous requests also run with a thread-local
    // connection.
    if (fCheckAuth) return super.openAuthenticatedSession(pRequest, pResponse, pExecFrame);
    else return pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
  }

  /**
   * Closes the connection on either branch of openAuthenticatedSession and must run on the thread
   * that opened it, since the connection is thread-local.
   */
  @Override
  public void closeAuthenticatedSession(
      IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame)
      throws Exception {
    // ferme la connexion courante
    fDbDriver.closeThreadLocalDatabase();
  }
}
