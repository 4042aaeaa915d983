package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;

/** <b>Classe de base de {@link ISrcContent}.</b>
 * <br><p/>
 * La classe intègre l'implémentation de l'aspect de {@link ISrcContent} seul.
 */
public abstract class SrcContentBase implements ISrcContent, Cloneable {
   
   @Override
   public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
      // Only the content aspect is served; every other definition gives null.
      if(pDefinition == ISrcContent.TYPE)
         return (T) this;
      return null;
   }

   /**
    * @return <code>this.getTreeLastModif();</code>
    */
   @Override
   public long getLastModif() throws Exception {
      // A subclass that overrides neither method reports the tree date, which is -1 for the file
      // and folder bases.
      return this.getTreeLastModif();
   }

   
   /**
    * @return null;
    */
   @Override
   public String getContentType() throws Exception {
      return null;
   }

}
