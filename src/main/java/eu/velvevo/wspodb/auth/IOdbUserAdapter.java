package eu.velvevo.wspodb.auth;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.user.IUser;

/**
 * Maps users to their record ids (ORID) in the odb base, and back.
 */
public interface IOdbUserAdapter {

  /**
   * Retourne le rid d'un user donné
   *
   * @param pUser un utilisateur
   * @return son rid en base odb
   */
  ORID getRid(IUser pUser);

  /**
   * Retourne le user ayant le rid donné
   *
   * @param pRid rid du user
   * @return un utilisateur
   */
  IUser getUser(ORID pRid);
}
