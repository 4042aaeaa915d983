/*
 * Authenticates each request by HTTP Basic against the users of the exec frame's universe. Any
 * missing or wrong credentials answer 401 with a challenge and give null. Closing the session does
 * nothing.
 */
package eu.velvevo.core.execframe.httpservlet.auth;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.httpservlet.IAuthConnector;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP Basic authentication against the user manager of the universe; otherwise answers 401.
 */
public class AuthConnectorBasic implements IAuthConnector {

  @Override
  public IUser openAuthenticatedSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception {
    String vAuth = pRequest.getHeader("Authorization");
    // The scheme is matched ignoring case, so "basic " also passes; the six characters skipped are
    // the scheme and its space.
    if (vAuth != null && vAuth.regionMatches(true, 0, "Basic ", 0, 6)) {
      String vCred = new String(Base64.getDecoder().decode(vAuth.substring(6).trim()), StandardCharsets.UTF_8);
      int vSep = vCred.indexOf(':');
      // Only the first colon splits, so "ann:a:b" gives account "ann" and password "a:b"; without
      // a colon no user is looked up, and the request falls through to 401.
      IUser vUser = vSep < 0 ? null : pExecFrame.getUniverse().getUser(vCred.substring(0, vSep));
      if (vUser != null && vUser.checkPassword(vCred.substring(vSep + 1))) return vUser;
    }
    pResponse.setHeader("WWW-Authenticate", "Basic realm=\"velvevo\"");
    pResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    return null;
  }

  @Override
  public void closeAuthenticatedSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception {
  }
}
