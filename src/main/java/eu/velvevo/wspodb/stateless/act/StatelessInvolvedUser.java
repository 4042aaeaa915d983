/*
 * Presents one act link as an involved user, reading and writing straight through the wrapped
 * ValueLinkAct with no state of its own: the account is the link's ref id and the involvements are
 * its role; writeJson emits them under usr and inv.
 */
package eu.velvevo.wspodb.stateless.act;

import com.velvevo.src.act.IActInvolvedUser;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;

public class StatelessInvolvedUser implements IActInvolvedUser {
  
  /**
   * Also read directly by StatelessSrcAnnot to update an existing user's link.
   */
  protected ValueLinkAct<?,?> fValueLinkAct;
  
  
  public StatelessInvolvedUser(ValueLinkAct<?, ?> pValueLinkAct) {
    super();
    fValueLinkAct = pValueLinkAct;
  }
  


  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public int getActUserInvolvements() {
    return fValueLinkAct.getActLinkRole();
  }

  @Override
  public String getActInvolvedAccount() {
    return fValueLinkAct.getLinkedRefId();
  }


  @Override
  public void setActUserInvolvements(int pInvolvements) {
    // The cast keeps only the low 8 bits, e.g. 0x1FF is stored as the byte 0xFF.
    fValueLinkAct.setActLinkRole((byte)pInvolvements);
  }
  

  @Override
  public void writeJson(JsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("usr").valString(fValueLinkAct.getLinkedRefId());
    pJson.key("inv").valString(Involvement.serializeInvolvements(fValueLinkAct.getActLinkRole(), new StringBuilder(16)));
    pJson.endObject();
  }


}
