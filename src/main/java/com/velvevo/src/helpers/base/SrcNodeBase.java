package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;

/** <b>Classe de base de {@link ISrcNode}.</b>
 * <br><p/>
 * Elle étend {@link SrcContentBase} pour hériter des entrées sorties du flux (on peut récuperer les deux aspects).
 * <br><p/>
 */
public abstract class SrcNodeBase extends SrcContentBase implements ISrcNode, Cloneable {
   
   /**
    * URI de l'élément. L'uri contient des séparateurs '/' (Slash).
    */
   protected String fUri = null;
   
   
   
   /**
    * super is not consulted; only the content, server and node aspects return this, and everything
    * else gives null.
    */
   @Override
   public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
      if(pDefinition == ISrcContent.TYPE)
         return (T) this;
      if(pDefinition == ISrcServer.TYPE)
         return (T) this;
      if(pDefinition == ISrcNode.TYPE)
         return (T) this;
      return null;
   }
   

   /**
    * <p/>
    * @return l'uri de ce nœud, le caractère '/' y est utilisé comme séparateur de dossiers.
    */
   public String hGetUri() {
      return this.getSrcUri();
   }
   

   public String hGetName() {
      return this.getContentName();
   }

   
   @Override
   public String getSrcUri() {
      return this.fUri;
   }
   
   /**
    * par default on utilise le dernier segment de l'uri.
    * 
    */
   @Override
   public String getContentName() {
      // Takes the text after the last '/': "a/b/c" gives "c", a URI with no slash is returned
      // whole, and a trailing slash such as "a/" gives "". A null URI gives null.
      if(this.fUri != null) {
         int vOffset = this.fUri.lastIndexOf('/');
         if (vOffset >= 0) {
            return this.fUri.substring(vOffset+1);
         } else {
            return this.fUri;
         }
      }
      return null;
   }

   @Override
   public String getSrcName() {
      return this.getContentName();
   }

   

   
   @Override
   public String toString() {
      return "<srcNode uri=\"" + this.getSrcUri() + "\"/>";
   }

}
