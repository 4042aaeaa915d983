/*
 * Exposes a source node as a task backed by the TASK extension of its master value. Read accessors
 * return null or -1 when that extension is absent, while mutators and list accessors create it,
 * and every mutator persists at once with save(true). Involved users and touched contents are
 * ValueLinkAct lists inside the task, wrapped as StatelessInvolvedUser and
 * StatelessTouchedContent. The wrapper lists are cached lazily and kept in step on add and on
 * remove by index, so the cache order must match the stored list. Links are matched on their ref
 * id: the user account, or the id value extracted from a src id.
 */
package eu.velvevo.wspodb.stateless.act;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.act.IAct;
import com.velvevo.src.act.IActInvolvedUser;
import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.tasks.ISrcTask;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.wspodb.auth.IOdbUserAdapter;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implémentation de la tâche (comme une annot)
 * 
 * 
 */
public class StatelessSrcAnnot extends StatelessSrcNodeId implements ISrcTask {

  /* Cache des infos sur l'acteur impliqué dans l'activité */
  protected List<IActInvolvedUser> fInvolvedUsers;

  /* Cache sur les contenu touchés */
  protected List<IActTouchedContent> fTouchedContents;

  public StatelessSrcAnnot(IValueSrcContent pValue) {
    super(pValue);
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
    // Identity comparison: only the exact TYPE instance returns this node as its task; other
    // definitions go to the superclass.
    if(pDefinition == ISrcTask.TYPE) return (T)this;
    return super.getAspect(pDefinition);
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public String getActId() {
    // The act id is the main record's identity in string form.
    return getMasterValue().getMainRecord().getIdentity().toString();
  }

  @Override
  public String getActTitle() {
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getActTitle() : null;
  }

  @Override
  public IAct.ActStage getActStage() {
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getActStage() : null;
  }

  @Override
  public Collection<IActInvolvedUser> getActInvolvedUsers() {
    // Once built, the cache is returned as is and is not rebuilt from the stored list.
    if (fInvolvedUsers != null) return fInvolvedUsers;
    // Reading users on a node without task data creates the task extension, without saving it
    // here.
    List<ValueLinkAct<?, ?>> vLinks = getOrCreateValueTask().getOrCreateUsers();
    fInvolvedUsers = new ArrayList<IActInvolvedUser>(vLinks.size());
    for (ValueLinkAct<?, ?> vValueLinkAct : vLinks) {
      fInvolvedUsers.add(new StatelessInvolvedUser(vValueLinkAct));
    }
    return fInvolvedUsers;
  }

  @Override
  public IActInvolvedUser getActInvolvedUser(String pAccount) {
    for (ValueLinkAct<?, ?> vValueLinkAct : getOrCreateValueTask().getOrCreateUsers()) {
      // Returns a new wrapper on each call, not the cached instance.
      if (vValueLinkAct.getLinkedRefId().equals(pAccount)) return new StatelessInvolvedUser(vValueLinkAct);
    }
    return null;
  }

  @Override
  public Collection<IActTouchedContent> getActTouchedContents() {
    if (fTouchedContents != null) return fTouchedContents;
    List<ValueLinkAct<?, ?>> vLinks = getOrCreateValueTask().getOrCreateContents();

    fTouchedContents = new ArrayList<IActTouchedContent>(vLinks.size());
    for (ValueLinkAct<?, ?> vValueLinkAct : vLinks) {
      fTouchedContents.add(new StatelessTouchedContent(vValueLinkAct));
    }
    return fTouchedContents;
  }

  @Override
  public IActTouchedContent getActTouchedContent(String pSrcId) {
    // The src id is reduced to its id value first, because content links store that value as their
    // ref id.
    ValueLinkAct<?, ?> vValue = getValueTouchedContentByScId(SrcFeatureIds.extractIdValueFromSrcId(pSrcId));
    return vValue != null ? new StatelessTouchedContent(vValue) : null;
  }

  protected ValueLinkAct<?, ?> getValueTouchedContentByScId(String pScId) {
    for (ValueLinkAct<?, ?> vValueLinkAct : getOrCreateValueTask().getOrCreateContents()) {
      if (vValueLinkAct.getLinkedRefId().equals(pScId)) return vValueLinkAct;
    }
    return null;
  }

  @Override
  public long getDeadline() {
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getDeadline() : -1;
  }

  @Override
  public long getExecutionDt() {
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getExecutionDt() : -1;
  }

  @Override
  public String getCompletedBy() {
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getCompletedBy() : null;
  }

  @Override
  public void setActStage(IAct.ActStage pStage) {
    getOrCreateValueTask().setActStage(pStage);
    // Each setter saves immediately, so setting several fields costs one save each.
    save(true);
  }

  @Override
  public void setActTitle(String pTitle) {
    getOrCreateValueTask().setActTitle(pTitle);
    save(true);
  }

  @Override
  public IActInvolvedUser putActInvolvedUser(IUser pUser, int pInvolvements) {
    ValueTask vTask = getOrCreateValueTask();
    ValueList<ValueLinkAct<?, ?>> vList = vTask.getOrCreateUsers();
    ValueLinkAct<?, ?> vNewLink = null;
    // An existing account is updated rather than added, so the list holds at most one link per
    // account when filled only through this method.
    IActInvolvedUser vInvolvedUser = getActInvolvedUser(pUser.getAccount());
    if (vInvolvedUser == null) {
      vNewLink = WspOdbTypes.LINK_ACT.toValue(null, vList);
      vList.add(vNewLink);
      // The linked id is the user's record id, obtained through the user's IOdbUserAdapter.
      vNewLink.setLinkedId(pUser.getAdapted(IOdbUserAdapter.class).getRid(pUser));
      vNewLink.setLinkedRefId(pUser.getAccount());
      vInvolvedUser = new StatelessInvolvedUser(vNewLink);
      vNewLink.setActLinkRole((byte)pInvolvements);
      save(true);
      // The new wrapper is added to the cache only if the cache already exists; otherwise a later
      // build from the list includes it.
      if (fInvolvedUsers != null) fInvolvedUsers.add(vInvolvedUser);
    } else {
      vNewLink = ((StatelessInvolvedUser) vInvolvedUser).fValueLinkAct;
      // A link whose linked id is not valid gets the user's record id, e.g. an entry known only by
      // its account.
      if (!vNewLink.getLinkedId().isValid()) {
        vNewLink.setLinkedId(pUser.getAdapted(IOdbUserAdapter.class).getRid(pUser));
      }
      vNewLink.setActLinkRole((byte)pInvolvements);
      save(true);
    }
    return vInvolvedUser;
  }

  @Override
  public boolean removeActInvolvedUser(String pAccountUser) {
    ValueTask vTask = getOrCreateValueTask();
    ValueList<ValueLinkAct<?, ?>> vList = vTask.getOrCreateUsers();
    ValueLinkAct<?, ?> vValueLinkAct;
    // The loop leaves i at the first match or at vSize, so i < vSize means a link was removed; the
    // cache entry at the same index is then dropped.
    int i = 0, vSize = vList.size();
    for (;i < vSize; i++) {
      vValueLinkAct = vList.get(i);
      if (vValueLinkAct.getLinkedRefId().equals(pAccountUser)) {
        vList.remove(i);
        break;
      }
    }
    if (i < vSize) {
      if (fInvolvedUsers != null) fInvolvedUsers.remove(i);
      save(true);
      return true;
    }
    return false;
  }

  @Override
  public IActTouchedContent putActTouchedContent(ISrcContent pContent) {
    try {
      // The content's writable value supplies the ScId, which becomes both the link's ref id and
      // its lookup key.
      IValueSrcContent<?> vSrcContent = pContent.getAspect(StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE).getWritableValue(true);
      String vScId = vSrcContent.getExtension(WspOdbTypes.SCID).getScId();
      ValueTask vTask = getOrCreateValueTask();
      ValueList<ValueLinkAct<?, ?>> vList = vTask.getOrCreateContents();
      ValueLinkAct<?, ?> vNewLink = getValueTouchedContentByScId(vScId);
      StatelessTouchedContent vTouchedContent = null;
      boolean vIsNew = vNewLink == null;
      if (vIsNew) {
        vNewLink = WspOdbTypes.LINK_ACT.toValue(null, vList);
        vList.add(vNewLink);
        vNewLink.setLinked(vSrcContent.getMainRecord());
        vNewLink.setLinkedRefId(vScId);
      } else if (!vNewLink.getLinkedId().isValid()){
        // An existing link with an invalid linked id is relinked to the content's main record.
        vNewLink.setLinked(pContent.getAspect(StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE).getWritableValue(true).getMainRecord());
      }
      // Saved even when an existing, already valid link was found.
      save(true);
      vTouchedContent = new StatelessTouchedContent(vNewLink);
      // Only a newly created link is added to the cache, to keep it aligned with the list
      if (fTouchedContents != null && vIsNew) fTouchedContents.add(vTouchedContent);
      return vTouchedContent;
    } catch (Exception e) {
      // The method declares no checked exceptions, so any failure is wrapped by TunneledException.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public boolean removeActTouchedContent(String pSrcId) {
    // Uses the same index-matching removal as removeActInvolvedUser, keyed on the ScId extracted
    // from pSrcId.
    String vScId = SrcFeatureIds.extractIdValueFromSrcId(pSrcId);
    ValueTask vTask = getOrCreateValueTask();
    ValueList<ValueLinkAct<?, ?>> vList = vTask.getOrCreateContents();
    ValueLinkAct<?, ?> vValueLinkAct;
    int i = 0, vSize = vList.size();
    for (; i < vSize; i ++) {
      vValueLinkAct = vList.get(i);
      if (vValueLinkAct.getLinkedRefId().equals(vScId)) {
        vList.remove(i);
        break;
      }
    }
    if (i < vSize) {
      if (fTouchedContents != null) fTouchedContents.remove(i);
      save(true);
      return true;
    }
    return false;
  }

  @Override
  public void setDeadline(long pDt) {
    getOrCreateValueTask().setDeadline(pDt);
    save(true);
  }

  @Override
  public void setExecutionDt(long pDt) {
    getOrCreateValueTask().setExecutionDt(pDt);
    save(true);
  }

  @Override
  public void setCompletedBy(String pBy) {
    getOrCreateValueTask().setCompletedBy(pBy);
    save(true);
  }

  protected ValueTask getValueTask() {
    // May return null; getOrCreateValueTask adds the extension instead.
    return fMasterValue.getExtension(WspOdbTypes.TASK);
  }

  protected ValueTask getOrCreateValueTask() {
    return fMasterValue.getOrCreateExtension(WspOdbTypes.TASK);
  }

}
