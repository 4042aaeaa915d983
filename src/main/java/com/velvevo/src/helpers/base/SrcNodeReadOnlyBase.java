package com.velvevo.src.helpers.base;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;

import java.io.InputStream;
import java.io.OutputStream;

/** <b>Implémentation de base pour un nœud en readonly.</b>
 * <br><p/>
 * Les opérations d'écriture et de lecture de flux sont neutralisées et
 * {@link IAccessRightsAspect} est implémenté.
 * <br><p/>
 * Les droits sont par défaut : 3 (lecture).
 */
public abstract class SrcNodeReadOnlyBase extends SrcNodeBase implements IAccessRightsAspect {

   /**
    * Adds the rights aspect and leaves every other definition to SrcNodeBase.
    */
   @Override
   public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
      if(pDefinition == IAccessRightsAspect.TYPE)
         return this;
      return super.getAspect(pDefinition);
   }


   @Override
   public boolean createAsFile() throws Exception {
      return false;
   }
   

   @Override
   public boolean createAsFolder() throws Exception {
      return false;
   }


   @Override
   public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
      // Reading is disabled as well, so this node never hands out a content stream.
      return null;
   }


   @Override
   public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
      return null;
   }
   

   @Override
   public boolean removeSrc() throws Exception {
      return false;
   }
   
   
   @Override
   public int getRights() throws Exception {
      // 3 is the read-only value, the same one FsMiniSrcContent reports for an existing file that
      // cannot be written.
      return 3;
   }

}
