package eu.velvevo.orient.recordstruct;

/**
 * La présence de cette interface permet à une. valeur d'appartenir à un orientdocument indépendant et plus directement à la structure générale (un
 * {@link IRecordStruct})
 * l'objectif est de ne pas avoir de dépendance plus précis que l'interfaces
 * 
 * COnceptuellemet les IRootValue et les IValueSubRecord ne sont pas liés. une valeur contenu dans une IRootValue peut ne pas être une IValueSubRecord... c'est
 * une option en plus, mais c'est un contrat qui nécessite des responsabilité pourcharger par exemple les enfants indépendamment.
 * Mais réellement on peut concevoir une structure qui ignore totalement cela.
 * 
 */
public interface IValueSubRecord extends IValueOwner {

  /**
   * Méthode d'information, appelée presque systématiquement après un changement logique de valeur (edition après notification valuewatcher)
   */
  public void onSubRecordDirty();

  /**
   * Invoquée lorsque le rid du sous-record est modifié.
   */
  public void onSubrecordRidChanged(IRecordStruct<IValue<?>> pSubRecord);

  /**
   * Permet de commancer la procédure de sauvegarde de la valeur sous-record
   */
  public void saveSubRecord();

}
