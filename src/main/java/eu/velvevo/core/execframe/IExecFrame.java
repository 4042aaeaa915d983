package eu.velvevo.core.execframe;

import com.velvevo.m.co.univers.IWUnivers;

/**
 * Frame that runs the dialogs of a universe (HTTP servlet...).
 */
public interface IExecFrame {

  IWUnivers getUniverse();
}
