package eu.velvevo.commons.log;

/**
 * A log message: its gravity, its text and optional details (e.g. a stack trace).
 */
public interface ILogMsg {

  /** Gravity of a message, from the lowest. */
  enum LogType {
    Info, Warning, Error, Halt
  }

  LogType getType();

  void setDetails(String pDetails);

  /** Appends the message text, then the details if asked and present. */
  void writeAsTextFormat(StringBuilder pBuf, boolean pWithDetails);

  String readAsTextFormat(boolean pWithDetails);
}
