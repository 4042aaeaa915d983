package eu.velvevo.orient.tree.provider;

/**
 * Une feuille est :
 * <ul>
 * <li>soit concrète : stockée dans un slot, conservant directement les valeurs sous-jacentes</li>
 * <li>soit un agrégat de feuilles de capacité supérieure à un slot (= rateau)
 * </ul>
 * On stocke la rootLeaf :
 * <ul>
 * <li>soit comme un rateau</li>
 * <li>soit comme un slot</li>
 * </ul>
 * La taille est stockée sur l'arbre dans le paramètre size.
 */
public interface ITreeProvider<K, V> {
  /**
   * Constante indiquant que cet arbre ne maîtrise pas le nombre total d'éléments qu'il contient.
   */
  static int SIZE_UNKNOWN = -1;

  /**
   * Paramètre, par arbre, indiquant si un accès concurrent en lecture est supporté sur l'arbre.
   * 
   * @param pConcurrReadAccess
   */
  void setConcurrReadAccess(boolean pConcurrReadAccess);

  /**
   * Taille de l'arbre. Il y a au moins un élément dans l'arbre si {@link #getSize()} > 0.
   * 
   * @return le nombre total d'éléments dans cet arbre.
   */
  int getSize();

  /**
   * Modifie la taille du tree provider (<code>size += pSizeChange</code>).
   * 
   * @param pSizeChange
   */
  void setSizeByDelta(int pSizeChange);

  /**
   * Modifie la taille du tree provider.
   * 
   * @param pSize
   */
  void setSize(int pSize);

  /**
   * Retourne la feuille racine. La racine peut être un slot ou un rateau.
   * 
   * @return
   */
  ITreeNodeProvider<K, V> loadRoot();

  /**
   * Modifie la racine du tree provider {@link #loadRoot()}.
   * 
   * @param pRoot
   */
  void setRoot(ITreeNodeProvider<K, V> pRoot);

  /**
   * Crée un nouveau TreeRake pour servir de root au TreeProvider.
   * 
   * @param pNode
   * @return
   */
  ITreeRakeProvider<K, V> createRakeAsRoot(ITreeNodeProvider<K, V> pNode);

  /**
   * Crée un nouveau TreeSlot pour servir de root au TreeProvider.
   * 
   * @return
   */
  ITreeSlotProvider<K, V> createSlotAsRoot();

  /**
   * @return si l'arbre a été modifié en mémoire et doit être enregistré en base.
   */
  boolean isTreeDirty();

  /**
   * Capacité par défaut des rateaux.
   */
  int getDefaultRakeCapacity();

  /**
   * Capacité par défaut des slots.
   */
  int getDefaultSlotCapacity();
}
