package eu.velvevo.orient.recordstruct;

import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.recordstruct.link.IValueRevLinks;

import java.util.Collection;

/**
 * Pour Orient une Structure est un ORecord, il interface l'interace d'un record orient avec un record car pour nous un record contient une structure typé, et
 * pas n'importe quoelle.
 * Autrement dit une Value qui supporte les interface contextuelles nécessaire pour une structure de données.
 * 
 * Il interface l'interface d'un record avec un record de notre modèle car a la base orientdb propose un modèle SchèmaFull et Schèmaless non compréhensible pour
 * nos modèles CMS.
 * Il va falloir contextualiser l'instance de la stucture avec les infos propre à sa Value statiquement schèmafull (instancié du modèle M2) et A SES structures
 * composites
 * 
 * Orient interface 2 type de Record les records bruts, et les documents, qui porte une map de valeurs. Nous n'interfacont que les orientdb Document
 * 
 */
public interface IRecordStruct<T extends IValue<?>> extends ORecordInternal<T>, IValueOwner {
  /** Valeur principale */
  public T getValue();
  
  /** Change la valeur principale et retourne la précédente */
  public T setValue(T pValue);
  
  /** Raccourci pour reteourner le pojo de la valeur principale */
  public Object getPojo();
  
  /** Raccourci pour changer le POJO de la valeur principale */
  public T setPojo(Object pPojo);
  
  /**
   * The return type is inferred from the struct's type parameter, so callers need no cast.
   */
  public <RL extends IValueRevLinks<?>> RL getRevLinks(IStruct<RL> pRevLinkStruct);
  
  /**
   * This returns the raw IValueRevLinks type, so a caller that needs the concrete links type must
   * cast.
   */
  public IValueRevLinks getOrCreateRevLinks(IStruct<? extends IValueRevLinks<?>> pRevLinkStruct);
  
  /**
   * @return une collection non vide contenant tous les IValueRevLinks du record.
   */
  public Collection<IValueRevLinks> getAllRevLinks();
  
  /**
   * @return true si le record a au moins un IValueRevLinks.
   */
  public boolean hasLinkers();
  
  /**
   * Interface interne :
   * Une partie des méthodes ne doit pas être appelé par un client, seul les fabrique de valeur le peuvent.
   * 
   */
  public interface IRecordStructInternal {
    /**
     * Like every method of this interface, this is meant only for value factories, not for client
     * code.
     */
    public void setValueOwner(IValueSubRecord pOwner);
    
    /**
     * This receives the sub-records whose value changed; the counterpart on the value side is
     * IValueSubRecord.onSubRecordDirty.
     */
    public void addSubRecordDirty(IValueSubRecord pSubRecord);
    
    /**
     * Principe du Visitor. Cette méthode permet d'encapsuler l'algorithme de trattement de la Value
     * Elle doit agir comme un éventail en invoquant <code>pVisitor.visit</code> sur chaque sous-composant
     * 
     * @param pVisitor
     * @return le résultat de la visite sur l'ensemble de l'arbre : vrai si tout l'arbre à été visité, faux sinon.
     *         Ainsi si un noeud renvoi faux, <code>accept</code> renvoie faux sur tous les conteneurs parents
     */
    public IValueVisitor.Result accept(IValueVisitor pVisitor);

    /**
     * Emission d'un event sans update de structure
     * 
     */
    public void onEvent(String pEventName, boolean pFromChild, boolean pFromParent, Object pOptions);
  }
}
