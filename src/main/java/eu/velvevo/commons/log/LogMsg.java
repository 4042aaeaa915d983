/*
 * Holds a type, a text and optional details. The text form is "type: message", with the details on
 * the next line only when asked for and set. The JSON form carries the same parts, and toString
 * gives the text form without details.
 */
package eu.velvevo.commons.log;

import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.json.JsonSerializer;

/**
 * Plain log message; as JSON it is written as {"type":..,"msg":..[,"details":..]}.
 */
public class LogMsg implements ILogMsg, IJsonisable {

  protected String fMessage;
  protected LogType fType;
  protected String fDetails;

  public LogMsg(String pMessage) {
    // A message built from text alone counts as an Error.
    this(pMessage, LogType.Error);
  }

  public LogMsg(String pMessage, LogType pType) {
    fMessage = pMessage;
    fType = pType;
  }

  @Override
  public LogType getType() {
    return fType;
  }

  @Override
  public void setDetails(String pDetails) {
    fDetails = pDetails;
  }

  @Override
  public void writeAsTextFormat(StringBuilder pBuf, boolean pWithDetails) {
    // For example, a Warning "disk" with details "trace" gives "Warning: disk", or "Warning:
    // disk\ntrace" when details are asked for.
    pBuf.append(fType).append(": ").append(fMessage);
    if (pWithDetails && fDetails != null) {
      pBuf.append('\n').append(fDetails);
    }
  }

  @Override
  public String readAsTextFormat(boolean pWithDetails) {
    StringBuilder vBuf = new StringBuilder();
    writeAsTextFormat(vBuf, pWithDetails);
    return vBuf.toString();
  }

  @Override
  public void writeJson(JsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("type").valString(fType.name());
    pJson.key("msg").valString(fMessage);
    // The details key is omitted when no details were set.
    if (fDetails != null) {
      pJson.key("details").valString(fDetails);
    }
    pJson.endObject();
  }

  @Override
  public String toString() {
    return readAsTextFormat(false);
  }
}
