package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.wsp.item.IWspSrc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comment actions made on each source since its content was last seen changed from outside, by local refUri.
 * A client time stamp older than that change is stale: its paths can no longer be tracked.
 */
public class CommentActionsStack {

  /** Actions on a source since fSince; fLastModif: last modification of the source known to the stack. */
  protected static class SrcActions {
    protected long fSince = System.currentTimeMillis();
    protected long fLastModif;
    protected final List<CommentAction> fActions = new ArrayList<CommentAction>();
  }

  /** Code of the workspace, for the refUris that are not ids (workspaces not id-aware). */
  protected String fCdWsp;

  protected final Map<String, SrcActions> fTable = new HashMap<String, SrcActions>();

  /** Local refUris of the refUris of the sources last refreshed. */
  protected final Map<String, String> fLastRefUris = new HashMap<String, String>();

  /** A src id is unique in the repository; any other refUri is prefixed with the workspace code. */
  public static String getLocalRefUri(ISrcNode pNode, String pWspCode) throws Exception {
    String vRefUri = SrcFeatureIds.getRefUri(pNode);
    return SrcFeatureIds.isSrcId(vRefUri) ? vRefUri : pWspCode + ":" + vRefUri;
  }

  /** Local refUri of pNode in its workspace (fCdWsp if it has none). */
  protected String xLocalRefUri(ISrcNode pNode) throws Exception {
    IHWorkspace vWsp = pNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
    return getLocalRefUri(pNode, vWsp != null ? vWsp.getWspDefinition().getWspCode() : fCdWsp);
  }

  protected String xLocalRefUri(String pRefUri) {
    String vRefUri = fLastRefUris.get(pRefUri);
    return vRefUri != null ? vRefUri : SrcFeatureIds.isSrcId(pRefUri) ? pRefUri : fCdWsp + ":" + pRefUri;
  }

  public void setCdWsp(String pCdWsp) {
    fCdWsp = pCdWsp;
  }

  /** Restarts the actions of each source changed since the stack last saw it. */
  public void updateTableFromSrc(List<ISrcNode> pSrcNodes) throws Exception {
    fLastRefUris.clear();
    for (ISrcNode vNode : pSrcNodes) {
      String vRefUri = xLocalRefUri(vNode);
      fLastRefUris.put(SrcFeatureIds.getRefUri(vNode), vRefUri);
      fLastRefUris.put(vNode.getSrcUri(), vRefUri);
      SrcActions vActions = fTable.get(vRefUri);
      long vLastModif = vNode.getLastModif();
      if (vActions == null || vActions.fLastModif != vLastModif) {
        vActions = new SrcActions();
        vActions.fLastModif = vLastModif;
        fTable.put(vRefUri, vActions);
      }
    }
  }

  /**
   * Moves pOriPath (as the client saw it at pTimeStamp) along the actions made since on its source.
   * False if the time stamp is stale or an action hit the same entry.
   */
  public boolean trackOripathEvolutions(long pTimeStamp, OriPath pOriPath) {
    String vRefUri = xLocalRefUri(pOriPath.getRefUri());
    if (!checkTimeStamp(pTimeStamp, pOriPath.getRefUri())) return false;
    for (CommentAction vAction : getCommentActionSinceTimeStamp(vRefUri, pTimeStamp)) {
      if (!pOriPath.updatePath(vAction.fAction, vAction.getOripath())) return false;
    }
    return true;
  }

  /** Records pAction, made by a write of pNode. */
  public void addCommentAction(ISrcNode pNode, CommentAction pAction) throws Exception {
    SrcActions vActions = fTable.get(xLocalRefUri(pNode));
    vActions.fActions.add(pAction);
    vActions.fLastModif = pNode.getLastModif();
  }

  /** Actions on the source of pLocalRefUri after pTimeStamp, in order. */
  public List<CommentAction> getCommentActionSinceTimeStamp(String pLocalRefUri, long pTimeStamp) {
    List<CommentAction> vResult = new ArrayList<CommentAction>();
    SrcActions vActions = fTable.get(pLocalRefUri);
    if (vActions != null) {
      for (CommentAction vAction : vActions.fActions) {
        if (vAction.fTime > pTimeStamp) vResult.add(vAction);
      }
    }
    return vResult;
  }

  /** True if every action on the source of pRefUri after pTimeStamp is known. */
  public boolean checkTimeStamp(long pTimeStamp, String pRefUri) {
    SrcActions vActions = fTable.get(xLocalRefUri(pRefUri));
    return vActions != null && vActions.fSince <= pTimeStamp;
  }
}
