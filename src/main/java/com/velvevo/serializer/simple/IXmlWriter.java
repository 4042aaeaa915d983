package com.velvevo.serializer.simple;

/**
 * Streaming XML writer: a start tag, its attributes, the end of the open tag, then the content and the close tag.
 */
public interface IXmlWriter {

  public void writeStartTag(String pName) throws Exception;

  public void writeAttribute(String pName, String pValue) throws Exception;

  public void writeEndOpenTag() throws Exception;

  public void writeCloseTag(String pName) throws Exception;
}
