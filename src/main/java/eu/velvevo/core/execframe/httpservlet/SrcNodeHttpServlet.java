package eu.velvevo.core.execframe.httpservlet;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.user.IUser;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a source node read-only, in the session of the exec frame: /{path} answers the content of the node at that
 * path, or the names of its children one per line, and 404 where there is none.
 */
public class SrcNodeHttpServlet extends ExecFrameHttpServlet {

  protected final ISrcNode fRoot;

  public SrcNodeHttpServlet(IWUnivers pUniverse, IAuthConnector pAuthConnector, ISrcNode pRoot) {
    super(pUniverse, pAuthConnector, null, null);
    fRoot = pRoot;
  }

  @Override
  protected void xServe(HttpServletRequest pReq, HttpServletResponse pResp, IUser pUser) throws Exception {
    String vPath = pReq.getPathInfo();
    ISrcNode vNode = vPath == null ? fRoot : fRoot.findNodeByUri(vPath);
    int vStatus = vNode.getContentStatus();
    if (vStatus == ISrcContent.CONTENTSTATUS_EXIST) {
      pResp.setContentType(vNode.getContentType());
      try (InputStream vIn = vNode.newInputStream(false)) {
        vIn.transferTo(pResp.getOutputStream());
      }
    } else if (vStatus == ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT) {
      pResp.setContentType("text/plain;charset=UTF-8");
      for (String vName : vNode.listChildrenNames(null, 0)) pResp.getWriter().println(vName);
    } else {
      pResp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }
}
