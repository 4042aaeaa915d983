package eu.velvevo.orient.recordstruct;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;

/**
 * Une Value est la base d'instanciation d'une structure.
 * La valeur est un conteneur, qui pointe toujours vers une valeur POJO, qui reflète ce conteneur, sous forme de POJO.
 * 
 * L'interface ne reflète pas les spécificités d'un modèle. elles sont renvoyées via les sous interfaces
 * 
 */
public interface IValue<T> extends IAdaptable {

  /**
   * Event name passed as pEventName to onEvent when a value is detached.
   */
  public static final String EVENT_DETACH = "detach";
  
  /**
   * Passed as pObjective to copy and copyFrom, so that a struct can treat a copy made for a move
   * differently from a real duplicate.
   */
  public static enum CopyObjective {forMove, forDuplicate}

  /**
   * Retourne la représentation du types, de la structure de la valeur.
   * La structure définit ici un type d'après en fonction d'un modèle à priori porté par la fabrique de Struct.
   * Les fabrique de valeur sont des fabrique paramétré
   * 
   * @return l'objet IStruct qui a fabriqué cette valeur et qui sert a la décoder.
   */
  public IStruct getStruct();

  /**
   * Retourne la valeur POJO véhiculée par cette valeur.
   * C'est ce que représente la valeur en tant qu'objet Java
   * 
   * @return la valeur sous forme d'un POJO.
   */
  public T getPojo();

  /**
   * 
   * Crée une (deep) copie de la valeur de façon à ce que la valeur soit attachéee au (ou détaché du) parent donné. Si pParent est null alors la copie est
   * détachée.
   * 
   * @param <RET>
   * @param pParent
   *          le parent qui devrait récupérer la copie. Si null, la copie doit être indépendante avec un parent à null.
   * @param pObjective
   *          indique le but de la copie, qui sert au traitemment particulier de certaines struct.
   * @return la copie de la valeur lié au parent
   */
  public <RET extends IValue<T>> RET copy(IValueOwner pParent, CopyObjective pObjective);

  /**
   * Copie de la valeur POJO de la valeur passée en paramètre.
   * La valeur passée en paramètre doit être compatible avec la sous-interface de la valeur.
   * 
   * @param <RET>
   * @param pTemplate modèle de donnees
   * @param pObjective
   * @return this
   */
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pTemplate, CopyObjective pObjective);

  /**
   * Cette méthode est appélé par la BD à différentes étapes de la persistance.
   * La valeur devrait avoir un buffer de stocké associé après l'appel à cette méthode.
   * 
   * @param pRoot le conteneur de la valeur
   * @param pStep l'étape en cours
   * @param pBack à true si la persitance à eu lieu plusieurs fois (par exemple avec des crochets sur l'après-création)
   */
  public void onPersist(PersistStep pStep, IRecordStruct<?> pRoot, boolean pBack);

  /**
   * Cette méthode permet d'attacher une valeur à une nouvelle structure de valeur de façon silencieuse.
   * Il y a 2 cas de figures:
   * 1. dans le première, la valeur est une feuille de la structure (une boolean) alors cette méthode s'assure juste que les loads sont fait de façon silencieuse
   * 2. dans le première, la valeur possède intrinsiquement des sous-structures. Si elle ne s'auto-décompose pas en sous-liens alors liens implicites, alors
   * elle va naviguer dans ses propres composant pour effectuer les attach
   * 
   * @param pOwner est le parent, le nouveau container dans la nouvelle structure, sous-fils direct de la valeur.
   * 
   * @return this
   */
  public <RET extends IValue<T>> RET attach(IValueOwner pOwner);

  /**
   * Principe du Visitor. Cette méthode permet d'encapsuler l'algorithme de trattement de la Value
   * Elle doit agir comme un éventail en invoquant <code>pVisitor.visit</code> sur chaque sous-composant
   * 
   * @param pVisitor
   * @return le résultat de la visit, VISIT_OK si rien n'a été détecté.
   */
  public IValueVisitor.Result accept(IValueVisitor pVisitor);

  /**
   * Reçoit, écoute...
   * Fire et oublie, pas de gestion de réponse, de résultat.
   * Plusieurs listener, on passe à celui de dessous si celui du dessus n'a pas répondu true (équivalent à accept)
   * 
   */
  public void onEvent(String pEventName, boolean pFromChild, boolean pFromParent, Object pOptions);

  /**
   * Écrit la valeur au moyen du writer de structure fourni.
   * 
   */
  public void writeValue(IStructWriter pStructWriter);

  /**
   * Every step is either a before or an after step, as set by the constructor flag. onPersist
   * receives the step, and pBack tells whether persistence already ran more than once.
   */
  public enum PersistStep {
    /** Avant la création d'un document */
    beforeCreate(true), /** Avant la mise à jour d'un document */
    beforeUpdate(true), /** Avant la suppression d'un document */
    /**
     * Only the three before steps are built with true, so isBeforeSave is true only for them.
     */
    beforeDelete(true),    
    /** Après la création d'un document */
    afterCreate(false), /** Après la mise à jour d'un document */
    afterUpdate(false), /** Après la suppression d'un document */
    afterDelete(false);   

    protected boolean fIsBefore;
    
    private PersistStep(boolean pIsBefore){
      this.fIsBefore = pIsBefore;
    }
    
    public boolean isBeforeSave(){
      return this.fIsBefore;
    }
    
    /**
     * This is the exact negation of isBeforeSave, so no step is both or neither. A new step must
     * pick its flag in the constructor.
     */
    public boolean isAfterSave(){
      return !this.fIsBefore;
    }
  }
}
