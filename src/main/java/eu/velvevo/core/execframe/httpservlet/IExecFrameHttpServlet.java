package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.core.execframe.IExecFrame;

/**
 * Exec frame serving the dialogs over HTTP.
 */
public interface IExecFrameHttpServlet extends IExecFrame {
}
