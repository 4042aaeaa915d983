package eu.velvevo.core.dialog;

import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.IExecFrame;

/**
 * One exchange with a service: an action, its parameters and its result.
 */
public interface IDialog {

  String getCdAction();

  /** The user the dialog runs for. */
  IUser getContextUser();

  IWUnivers getUniverse();

  /** Key of the reader that fills the dialog's parameters in pExecFrame. */
  Object getParamsInitializer(IExecFrame pExecFrame);

  /** Key of the sender that sends the dialog's result in pExecFrame. */
  Object getDialogResult(IExecFrame pExecFrame);
}
