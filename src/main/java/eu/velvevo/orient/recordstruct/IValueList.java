package eu.velvevo.orient.recordstruct;

import java.util.List;

/**
 * Interface spécifique pour les listes de manière à ce que la struct puisse marshaller les Liste
 * quand elles sont setté avec une autre liste que celles gérées implicitement.
 * <p>
 * <p>
 * Par ailleurs l'interface d'une liste contient des méthode comme le clear... en totale contradiction avec la logique d'un IValue. L'utilisation des
 * listes se devrait être faite via la méthode de la valeur et non du struct. Car cela crée des soucis de cohérence métier. (le principe de
 * la transparence est fait pour l'usage de variable en lecture, pas pour leur usage total)<br>
 * Si la liste proposé héberge des valeurs qui ne sont pas de type valeur on peut tenté une exception de classe du type "invalid cast".
 */
public interface IValueList<E> extends IValue<List<E>>, List<E> {
  /**
   * @return true si la liste est accessible en lecture concurrente sans besoin de la synchroniser extérieurement.
   *         Par défaut, on met en place un volatile sur list!=null et on fait les écritures dans la liste en synchro(thisValue), ainsi une liste non null est
   *         toujours cohérente et à jour.
   *
   *         Si dans certain cas il y a besoin d'être expert et véritablement concurrent (et rare donc), alors il faut surclassé la liste et la méthode
   *         isConcurrentReadAccessAware afin que les lectures se fasse sans synchro à proximité.
   */
  boolean isConcurrentReadAccessAware();
}
