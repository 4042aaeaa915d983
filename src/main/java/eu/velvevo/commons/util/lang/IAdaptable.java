package eu.velvevo.commons.util.lang;

/**
 * An object that can hand out a view of itself for a given interface, or null if it has none.
 */
public interface IAdaptable {

  <I> I getAdapted(Class<I> pInterface);
}
