package eu.velvevo.orient.recordstruct;

/**
 * Extensions are keyed by their struct, so there is at most one per struct. putExtension replaces
 * an existing one silently. To add without replacing, check getExtension for null first. With a
 * null struct, getOrCreateExtension may return null when the struct cannot be determined from the
 * extensions already in place. deleteAllExtensions returns 0 when none are present.
 */
public interface IValueExtendable<T> extends IValue<T> {
  /**
   * Retourne l'extension de l'extendable associée au struct.
   * 
   * @param pStruct (optionnel) correspond au struct de l'extension demandée, si pas fourni on cherche à déterminer à partir de l'extension déjà en place.
   * @return l'extension demandée ou null si aucune extension pour le struct.
   */
  public <E extends IValue<?>> E  getExtension(IStruct<E> pStruct);
  
  /**
   * Retourne une extension soit existante, soit créé si elle n'existe pas.
   * 
   * @param pStruct correspond au struct de l'extension demandée, null pour chercher la reconnaitre dans la liste des extensions déjà en place.
   * @return l'extension, jamais null si le struct est défini ou s'il est déterminable. Null si le struct n'est pas défini et l'extension pas vraiment déterminable.
   */
  public <E extends IValue<?>> E getOrCreateExtension(IStruct<E> pStruct);
  
  /**
   * Ajoute une extension à la liste des extensions.
   * Si une extension du même type est déjà en place elle est remplacée.
   *    <br/>NB: Si l'on souhaite ajouter ou simplement qu'il y est une erreur si une extension du même type est déjà en place, les developpeurs doivent s'imposer une règle :
   *    <br/>...en effet il ne faut pas partir du principe qu'une fois en place l'existance et le type de l'extension est contractually garantie de ne pas changer dans des version ultérieures.
   *    <br/>Aussi l'extension devrait être incluse si possible dans la méthode d'un extendable conforme: -> override la méthode d'ajout d'une extension.
   *    <br/>...et de làle code fera un test : si on trouve déjà la dite extension, il ne l'ajoute pas... càd il fait un IValueExt extension = getExtension(MonStruct); if (extension == null) setExtension(extension)..seulement si extension == null
   * 
   * @param pExtension
   * @return l'extension ajoutée.
   */
  public <E extends IValue<?>> E putExtension(E pExtension);
  
  /**
   * Supprime l'extension associée au struct
   * @param pStruct
   * @return l'extension supprimée ou null s'il n'y avait aucune extension pour ce struct.
   */
  public <E extends IValue<?>> E deleteExtension(IStruct<E> pStruct);
  
  /**
   * Supprime toutes les extensions de cette valeur.
   * Il est nécessaire au lancement du garbage pour supprimer le rl de cette valeur ?
   * 
   * @return le nombre d'extensions supprimées (0 si aucune extension en place).
   */
  public int deleteAllExtensions();
 
}
