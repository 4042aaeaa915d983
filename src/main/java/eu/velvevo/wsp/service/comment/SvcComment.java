package eu.velvevo.wsp.service.comment;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service of the comment threads held in the items of the workspaces; its dialogs share one actions stack.
 */
public class SvcComment extends SvcWspBase {

  protected final CommentActionsStack fStack = new CommentActionsStack();

  @Override
  public ISvcDialog newDialog() {
    return new SvcCommentDialog(this, fStack);
  }
}
