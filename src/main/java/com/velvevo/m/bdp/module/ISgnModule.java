package com.velvevo.m.bdp.module;

/**
 * Module chosen for a facet by the signature of the item (see IItemType.getSgnModule).
 */
public interface ISgnModule extends IHModule {
}
