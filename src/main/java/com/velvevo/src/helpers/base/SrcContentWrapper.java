package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Décrit les bases communes pour les objets qui encapsulent un autre {@link ISrcContent}.
 * <br><p>
 * Les aspects sont d'abord cherchés sur l'objet courant, puis, si
 * {@link #isAspectFromSubSourceAllowed(ISrcAspectDef)} l'autorise, sur l'objet encapsulé.
 * Ils sont refusés si {@link ISrcAspectDef#isBijection()} ou si {@link ISrcAspectDef#canInstantiateSrcContent()}
 * ou {@link ISrcAspectDef#canInstantiateSrcNode()}.
 * </p>
 */
public abstract class SrcContentWrapper implements ISrcContent {
      
   /**
    * {@link ISrcContent} sous jacente.
    */
   protected ISrcContent fSubSrcContent;

   
   /**
    * Initialise avec la {@link ISrcContent} sous jacente.
    * 
    * @param pSource
    */
   public SrcContentWrapper(ISrcContent pSource) {
      // Stored as given; every delegated call dereferences it, so it must be non-null before any
      // of them is used.
      this.fSubSrcContent = pSource;
   }


   /**
    * The local lookup comes first, so asking for the content aspect yields the wrapper rather than
    * the wrapped object.
    */
   @Override
   public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
      // obtient depuis l'objet courant en priorité
      T vResult = (T)getAspectForThis(pDefinition);
      if (vResult != null) {
         return vResult;
      }
      // sinon depuis la source sous jacente si l'aspect le permet
      if (isAspectFromSubSourceAllowed(pDefinition)) {
         // Reached only for aspects that pass isAspectFromSubSourceAllowed. Aspects able to create
         // contents or nodes are never taken from the wrapped object.
         return this.fSubSrcContent.getAspect(pDefinition);
      }
      return null;
   }
   
   
   /**
    * Obtient un aspect depuis l'objet courant.
    * <p>
    * Par défaut retourne this pour ISrcContent.TYPE, null sinon.
    * </p>
    * 
    * @param pDefinition
    * @return
    * @throws Exception
    */
   protected Object getAspectForThis(ISrcAspectDef pDefinition) throws Exception {
      if (pDefinition == ISrcContent.TYPE) {
         return this;
      }
      return null;
   }

   
   
   /**
    * Autorise l'obtention de l'aspect sur l'objet encapsulé.
    * <p>
    * Si l'accès est autorisé, {@link ISrcContent#getAspect(ISrcAspectDef)} est appelée sur {@link #fSubSrcContent}
    * </p>
    * <p>
    * La méthode renvoie <code>false</code> si l'aspect est en bijection ou s'il
    * peut instancier un contenu ou un nœud.
    * </p>
    * 
    * @param pDefinition Définition de l'aspect recherché.
    * @return <code>true</code> sauf dans les cas ci-dessus.
    * @throws Exception
    */
   protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition ) throws Exception {
      // Bijective aspects are refused before the instantiation checks, so they are refused even
      // when they cannot instantiate anything.
      if(pDefinition.isBijection()) {
         return false;
      }
      if(pDefinition.canInstantiateSrcContent() || pDefinition.canInstantiateSrcNode()) {
         return false;
      }
      return true;
   }
   
   /**
    * Obtient la source encapsulée.
    * 
    * @return
    */
   public ISrcContent getSubSrcNode() {
      // All delegating methods below go through this getter, so overriding it redirects every one
      // of them.
      return this.fSubSrcContent;
   }
   
   @Override
   public String getContentType() throws Exception {
      return getSubSrcNode().getContentType();
   }
   
   @Override
   public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
      return getSubSrcNode().newInputStream(pEnsureBuffered);
   }
   
   @Override
   public String getContentName() {
      return getSubSrcNode().getContentName();
   }
   
   @Override
   public long getLastModif() throws Exception {
      return getSubSrcNode().getLastModif();
   }
   
   @Override
   public long getTreeLastModif() throws Exception {
      return getSubSrcNode().getTreeLastModif();
   }
   
   @Override
   public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) throws Exception {
      return getSubSrcNode().listChildrenNames(pListToAppend, pStatusChilds);
   }
   
   @Override
   public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
      return getSubSrcNode().newOutputStream(pEnsureBuffered);
   }
   
   @Override
   public long getContentSize() throws Exception {
      return getSubSrcNode().getContentSize();
   }
   
   @Override
   public int getContentStatus() throws Exception {
      return getSubSrcNode().getContentStatus();
   }
   
   @Override
   public boolean createAsFile() throws Exception {
      return getSubSrcNode().createAsFile();
   }
   
   @Override
   public boolean createAsFolder() throws Exception {
      return getSubSrcNode().createAsFolder();
   }
   
   @Override
   public boolean removeSrc() throws Exception {
      return getSubSrcNode().removeSrc();
   }
   
}
