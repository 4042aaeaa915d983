package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;

/**
 * Description d'une structure de données typée, stockable dans notre structure de record maison.
 * 
 * Cette interface est spéciale dans le sens ou elle établit un contrat qui restera stable dans les versions de l'api, du marshalling et donc permettre qu'un
 * stocké n'est pas de soucis de compatibilité même après une mise à jour.
 * 
 */
public interface IStruct<T extends IValue> {

  /** Tailles pour les valeurs de longueur variable (stockées selon 1 ou plusieurs bytes) */
  public static final int DYNAMICLENGTH_MAX_FOR_1_BYTE = 0x7F;
  /**
   * Each limit is 2^(7n)-1, so every byte carries 7 bits of the value. 127 fits in one byte, 16383
   * in two. A length of 200 therefore needs two bytes.
   */
  public static final int DYNAMICLENGTH_MAX_FOR_2_BYTES = 0x3FFF;
  /**
   * 0x1FFFFF is 2097151. Any larger length needs more than three bytes.
   */
  public static final int DYNAMICLENGTH_MAX_FOR_3_BYTES = 0x1FFFFF;

  /**
   * Le champ 'length' (dans l'entête d'un champ) stocke en fait soit positivement la taille associé au type,
   * Dans ce cas la painstance a une taille fixée dans un type structure, soit cette taille est saisie dans le type du champ (cf {@link SerialStructId}) soit la
   * taille ne peut être exprimée qu'en lisant un byte 0, ou 2 ou 4.
   */
  public static final int LENGTH_ONEBYTE = -1;
  /**
   * Negative length values are markers, not sizes. For -1, -2 and -4 the absolute value is the
   * number of bytes that hold the real length, so -2 means a two-byte length follows. A positive
   * value is a fixed size. LENGTH_DYNAMIC (-6) uses none of these magnitudes, so it cannot be
   * mistaken for a byte count.
   */
  public static final int LENGTH_TWOBYTES = -2;
  public static final int LENGTH_FOURBYTES = -4;
  /**
   * Dans ce cas, la longueur est lue en réel, selon la taille de l'entier pouvant être codé sur la premier byte.
   */
  public static final int LENGTH_DYNAMIC = -6;

  /**
   * Retourne l'identifiant numérique dans la série ou est classé la structure
   * Attention aux modifications ultérrieure de ce uid.
   */
  public int getCoreStructId();

  /**
   * Toutes les structures n'ont pas un uid numérique, il y a des extensions.
   */
  public ExtendedStructId getExtendedStructId();

  /**
   * Pour information seulement, retourne une chaine distinctive de la structure.
   * Sert unqiuement d'informatif
   */
  public String getStructName();

  /**
   * Cas où la valeur est enregsitré dans un record à un sloc-offset vide, c'est a dire avec une length négative
   */
  public int getPredefinedLentgh();

  /**
   * Si la longuer de la valeur est predclif retourne -1, sinon retourne la longueur de la valeur en prenant en compte le slot+offset et les longueurs
   * retournées
   * par getLentgh pour les éventuelles valeurs filles
   */
  public int getFullSerializedLentgh();

  /** Convertie un pojo donné sous la forme d'une instance de IValue de ce struct */
  public T toValue(Object pPojo, IValueOwner pOwner);

  /**
   * 
   * Comme toValue mais intégré ou non dans sous la forme d'une instance de IValue de ce struct
   * 
   * @param pLength
   *          la taille de la valeur stockée, elle peut être prédéfinie (cas d'une structure ayant nécessairement la même taille pour tous ses stocké).
   *          Sinon :
   *          savoir que taille à laquelle up ne veut pas que la donnée stockée s'arrête (contient la taille du préfixe). Ainsi :
   *          <br/> - Par exemple on veut charger un sous-champ depuis son indicateur de longeur
   *          <br/> - Par exemple on charge les enfants d'un conteneur et l'on veut stocker ce conteneur avec la taille lu et la pas al taille réelle (cas
   *          des struct extensible???)
   *          Si une taille prédéfinie existe :
   *          <br/> Si cette taille est une taille fixe, toutes les informations sont déjà connues et pLength est entre 0 ou -1
   *          <br/> Sinon, ce sont les informations struct complementaire, de taille variable qui sont inclus avant les informations de la struct. (il faudrait
   *          filtré à ce point
   *          pour que les parties communes dont les informatons statics)
   *          Sinon :
   *          <br/> Les informations complémentaires pour une valeur d'une taille variable (une string) est enregisté de la façon suivante && sa taille prévue.
   *          <br/>exemple: une valeur de type string de 128 char plus de 300 chars aurait
   *          <br/>en mémoire: Xw<longueur (une valeur en dyn length = 1 à 4 bytes)><les caractères>
   *          <br/>dans le flux Xw<le nombre d'octet occupé par la longueur stockée (entier en dynlength)><le nombre de byte de la longueur -1><les
   *          caractères>
   * 
   * 
   */
  public T readValue(StructReader pReader, int pLength, IValueOwner pOwner);

}
