/*
 * Wraps an involved user of an act so that reads go straight to the wrapped user, while a change
 * to its involvements runs in a transaction on the owner's thread-local database. The owner
 * supplies both that database and the stateless annot used to reload the user and save the change.
 */
package eu.velvevo.wspodb.wsp.act;

import com.velvevo.src.act.IActInvolvedUser;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;

public class OdbInvolvedUser implements IActInvolvedUser {
  protected final OdbWspSrcAnnot fOwner;
  protected final IActInvolvedUser fSub;

  public OdbInvolvedUser(OdbWspSrcAnnot pOwner, IActInvolvedUser pSub) {
    fSub = pSub;
    fOwner = pOwner;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public int getActUserInvolvements() {
    return fSub.getActUserInvolvements();
  }

  @Override
  public String getActInvolvedAccount() {
    return fSub.getActInvolvedAccount();
  }

  @Override
  public void setActUserInvolvements(final int pInvolvements) {
    // On any failure the transaction is rolled back and the exception rethrown unchecked; commit
    // happens only after the update has gone through.
    final IDatabase vDb = fOwner.getWspDefinition().getDbDriver().getThreadLocalDatabase();
    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        // True means we are in retry mode, and we need to reload the involved user from db
        protected boolean fRedo = false;
        @Override
        protected Void execute() throws Exception {
          IActInvolvedUser vSub =  fRedo ? fOwner.getStatelessAnnot().getActInvolvedUser(fSub.getActInvolvedAccount()) : fSub;
          vSub.setActUserInvolvements(pInvolvements);
          // The change is saved through the owner's stateless annot once the user object has been
          // updated.
          fOwner.getStatelessAnnot().saveExtensions(true);
          // Set after the first pass, so any rerun of execute looks the user up again by account
          // instead of reusing fSub.
          fRedo = true;
          return null;
        }
      }.call();
    } catch (Exception e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
  }

  @Override
  public void writeJson(JsonSerializer pJson) throws Exception {
    fSub.writeJson(pJson);
  }

}
