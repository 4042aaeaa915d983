package com.velvevo.m.bdp.transaction;

/**
 * Transaction of a workspace, opened and ended by the workspace (IHWorkspace.hTransaction*).
 */
public interface IHTransaction {
}
