package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.user.IUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Opens and closes the session of a request and gives its user.
 */
public interface IAuthConnector {

  /** The user of the request, or null when the response already answers it (e.g. 401). */
  IUser openAuthenticatedSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception;

  /** Ends the session; called once per open, on the same thread, whatever its result. */
  void closeAuthenticatedSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception;
}
