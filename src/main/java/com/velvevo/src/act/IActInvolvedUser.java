package com.velvevo.src.act;

import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * User involved in an act, with a mask of involvements (bits of {@link Involvement}).
 */
public interface IActInvolvedUser extends IAdaptable, IJsonisable {

  public String getActInvolvedAccount();

  public int getActUserInvolvements();

  public void setActUserInvolvements(int pInvolvements);

  /**
   * Involvements of a user in an act; each one is the bit 1 &lt;&lt; ordinal of the mask.
   */
  public enum Involvement {
    requester, assignee, reviewer, follower;

    /** Names of the involvements of the mask, separated by spaces, appended to pBuf. */
    public static String serializeInvolvements(int pInvolvements, StringBuilder pBuf) {
      for (Involvement vInv : values()) {
        if ((pInvolvements & (1 << vInv.ordinal())) != 0) {
          if (pBuf.length() > 0)
            pBuf.append(' ');
          pBuf.append(vInv.name());
        }
      }
      return pBuf.toString();
    }
  }
}
