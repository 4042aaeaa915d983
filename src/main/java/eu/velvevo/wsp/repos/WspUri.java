package eu.velvevo.wsp.repos;

/**
 * Uris of the contents across the workspaces of a repository.
 */
public class WspUri {

  /** @return "[pReposCode]/pWspCode" followed by pUri (a uri in the workspace, "" for its root). */
  public static String buildFullUri(String pWspCode, String pUri, String pReposCode) {
    return (pReposCode != null ? pReposCode : "") + '/' + pWspCode + pUri;
  }
}
