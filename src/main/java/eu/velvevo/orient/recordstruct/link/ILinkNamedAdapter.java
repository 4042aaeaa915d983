package eu.velvevo.orient.recordstruct.link;

/**
 * Adapter of a link carrying a link type name (e.g. the axis of a derived content).
 */
public interface ILinkNamedAdapter {

  public String getLinkTypeName();
}
