package eu.velvevo.wspodb.wsp;

/**
 * Versions (snapshots) of the contents of a workspace.
 */
public interface IVersionController {

  /** Engine building a version, given to the values copied into it. */
  public interface INetVersionEngine {
  }
}
