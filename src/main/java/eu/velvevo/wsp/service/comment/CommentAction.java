package eu.velvevo.wsp.service.comment;

/**
 * A change made on a comment thread of a source: 1 add, 2 delete, 3 update, at an OriPath and a time (ms).
 */
public class CommentAction {

  protected int fAction;
  protected OriPath fOripath;
  protected long fTime;
  protected CommentThread fCommentThread;

  public CommentAction(int pAction, OriPath pOripath, long pTime, CommentThread pCommentThread) {
    fAction = pAction;
    fOripath = pOripath;
    fTime = pTime;
    fCommentThread = pCommentThread;
  }

  public OriPath getOripath() {
    return fOripath;
  }

  public CommentThread getCommentThread() {
    return fCommentThread;
  }
}
