package eu.velvevo.core.universe;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

/**
 * Base of the loaders of a fragment of the universe configuration.
 */
public abstract class UniverseSubLoaderBase extends FragmentSaxHandlerBase {

  protected IWUnivers fUniverse;

  /** The configuration document being read. */
  protected ISrcNode fCurrentDocSource;

  /** Called before the fragment is given. */
  public void initLoader(IWUnivers pUniverse, ISrcNode pDocSource) {
    fUniverse = pUniverse;
    fCurrentDocSource = pDocSource;
  }
}
