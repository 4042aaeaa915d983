package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Source system declared in a configuration: an owner, a start node and a server.
 */
public interface ISrcSystem {

  public Object getOwner();

  public void setOwner(Object pOwner);

  public ISrcNode getStartSrcNode();

  public ISrcServer getSrcServer() throws Exception;

  /** Writes the definition of the system as SAX events. */
  public void publishDefinition(ContentHandler pHandler) throws SAXException;
}
