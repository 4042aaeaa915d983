package eu.velvevo.orient.recordstruct.link;

/**
 * Adapter of a link carrying properties seen on both sides (linker and reverse links).
 */
public interface ILinkBothSidePropertiesAdapter<BSP> {

  public BSP getBothSideProperties();

  public void setBothSideProperties(BSP pBothSideProps);
}
