package eu.velvevo.wsp.wspsvc.lifecycle;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.security.RolesSet;

import java.util.ArrayList;
import java.util.List;

/**
 * State of a life cycle: its code and the variations of the users' roles on the items in this state.
 */
public class LcState {

  /** Adds (or removes) a role when all its conditions hold. */
  public static class RoleVariation {
    protected final String fRole;
    protected final boolean fAdd;
    protected final List<IfRoleCond> fConditions = new ArrayList<IfRoleCond>();

    public RoleVariation(String pRole, boolean pAdd) {
      fRole = pRole;
      fAdd = pAdd;
    }

    public void addCondition(IfRoleCond pCond) {
      fConditions.add(pCond);
    }
  }

  /** The role must be present (or absent). */
  public static class IfRoleCond {
    protected final String fRole;
    protected final boolean fPresent;

    public IfRoleCond(String pRole, boolean pPresent) {
      fRole = pRole;
      fPresent = pPresent;
    }
  }

  protected final String fCodeState;

  /** null while the state varies no role. */
  protected List<RoleVariation> fRoleVariations;

  public LcState(String pCodeState) {
    fCodeState = pCodeState;
  }

  public String getCodeState() {
    return fCodeState;
  }

  public void addRoleVariation(RoleVariation pVariation) {
    if (fRoleVariations == null)
      fRoleVariations = new ArrayList<RoleVariation>();
    fRoleVariations.add(pVariation);
  }

  /** Applies the variations in order, each one's conditions tested on the set as the previous ones left it. */
  public void overrideRoles(ISrcContent pNode, RolesSet pSetToUpdate) {
    if (fRoleVariations != null)
      nextVariation: for (RoleVariation vVar : fRoleVariations) {
        for (IfRoleCond vCond : vVar.fConditions)
          if (pSetToUpdate.contains(vCond.fRole) != vCond.fPresent)
            continue nextVariation;
        if (vVar.fAdd)
          pSetToUpdate.add(vVar.fRole);
        else
          pSetToUpdate.remove(vVar.fRole);
      }
  }

  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("state");
    pWriter.writeAttribute("code", fCodeState);
    pWriter.writeEndOpenTag();
    if (fRoleVariations != null)
      for (RoleVariation vVar : fRoleVariations) {
        String vTag = vVar.fAdd ? "addRole" : "removeRole";
        pWriter.writeStartTag(vTag);
        pWriter.writeAttribute("role", vVar.fRole);
        pWriter.writeEndOpenTag();
        for (IfRoleCond vCond : vVar.fConditions) {
          String vCondTag = vCond.fPresent ? "ifRolePresent" : "ifRoleAbsent";
          pWriter.writeStartTag(vCondTag);
          pWriter.writeAttribute("role", vCond.fRole);
          pWriter.writeEndOpenTag();
          pWriter.writeCloseTag(vCondTag);
        }
        pWriter.writeCloseTag(vTag);
      }
    pWriter.writeCloseTag("state");
  }
}
