/*
 * Represents one node of a content tree whose data lives in a database-backed value (status,
 * binary content, children, lifecycle and roles extensions), and exposes it through the node and
 * aspect interfaces. A node looks its children up by name in its master value; when a name is
 * missing it builds a new, unsaved record for it and links the child back to this node, so status
 * checks, role resolution and saves can walk up the parent chain. The code uses three status
 * values: -1 (not existing), 1 (file) and 2 (folder). Any write first goes through setStatus,
 * which turns ancestors into folders, and then through save/saveMaster, which open a transaction,
 * attach new records to their parent and save every parent up to the root. Role sets are built by
 * applying each ancestor's ROLES_SPECIFIER extension from the root down to this node.
 */
package eu.velvevo.wspodb.stateless.src;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.history.IRestoreNodeAspect;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;
import com.velvevo.src.helpers.lnk.SrcNodeLnkBase;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IUserRoles;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.user.IRolesSpecifier;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueLifeCycle;
import eu.velvevo.wspodb.struct.IValueRolesSpecifier;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueRolesSpecifier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * @adapters {@link IUserRoles} le rôle assigné à l'utilisateur sur ce noeud
 *           ({@link #overrideRoles(RolesSet)}) ({@link IUserRoles})
 * @adapters {@link StatelessSrcNode} lui même.
 */
public class StatelessSrcNode extends SrcNodeLnkBase implements ICopyMoveAspect, IRestoreNodeAspect, ILifeCycleAspect, IUserRoles {

  /**
   * Aspect key that returns the node itself; copyFrom asks the source node for it to detect a
   * source of the same kind, so it can copy the blob directly.
   */
  public static final ISrcAspectDef<StatelessSrcNode> STATELESSSRCNODE_ASPECT_TYPE = new SrcAspectDef<>(StatelessSrcNode.class);

  /**
   * The value holding this node's status, content, children and extensions; getMasterValue,
   * getDefaultContentValue and getWritableValue all return it, and removeSrc replaces it with a
   * fresh empty value.
   */
  protected IValueSrcContent<?> fMasterValue;

  /**
   * Faire un close() du stream lorsque la copie est terminée.
   */
  protected class ContentOutputStream extends FilterOutputStream {

    protected ContentOutputStream(OutputStream pOut) {
      super(pOut);
    }

    @Override
    public void write(byte[] pB) throws IOException {
      out.write(pB);
    }

    /**
     * Overridden because FilterOutputStream's own version writes one byte at a time through
     * write(int); this passes the whole range to the wrapped stream at once.
     */
    @Override
    public void write(byte[] pB, int pOff, int pLen) throws IOException {
      out.write(pB, pOff, pLen);
    }

    /**
     * Passe le noeud au statut fichier et le sauve.
     */
    @Override
    public void close() throws IOException {
      // The wrapped stream is closed first so the content is complete before the node is marked as
      // a file (status 1, which also makes every ancestor a folder) and saved with last-modified
      // and user updated; if the stream is never closed, the status is not set and nothing is
      // saved.
      super.close(); // Ferme le stream sous-jacent.
      try {
        StatelessSrcNode.this.setStatus(1);
      } catch (Exception e) {
        // setStatus throws Exception, but close may only throw IOException, so other failures are
        // wrapped unchecked.
        throw TunneledException.wrap(e);
      }
      StatelessSrcNode.this.save(true);
    }
  }

  /**
   * View returned for the ROLESSPECIFIER aspect; it reads and writes the ROLES_SPECIFIER extension
   * of the enclosing node's value, and saveRolesSpecif persists it without changing the
   * last-modified date or user.
   */
  protected class RolesSpecifier implements IRolesSpecifier {
    protected IValueRolesSpecifier fRolesSpecifier;

    public RolesSpecifier() {
      // The extension is fetched or created as soon as the aspect is requested, before any setter
      // runs.
      fRolesSpecifier = StatelessSrcNode.this.getWritableValue(true).getOrCreateExtension(WspOdbTypes.ROLES_SPECIFIER);
    }

    @Override
    public Collection<String> getAllowedRoles(String pUser) {
      return fRolesSpecifier.getAllowedRoles(pUser);
    }

    @Override
    public Collection<String> getDeclaredUsers() {
      return fRolesSpecifier.getDeclaredUsers();
    }

    @Override
    public Collection<String> getDeniedRoles(String pUser) {
      return fRolesSpecifier.getDeniedRoles(pUser);
    }

    @Override
    public void setAllowedRoles(String pUser, Collection<String> pRoles) {
      fRolesSpecifier.setAllowedRoles(pUser, pRoles);
    }

    @Override
    public void setDeniedRoles(String pUser, Collection<String> pRoles) {
      fRolesSpecifier.setDeniedRoles(pUser, pRoles);
    }

    @Override
    public void saveRolesSpecif() {
      fRolesSpecifier.saveRolesSpecif();
      StatelessSrcNode.this.saveExtensions(false);
    }
  }

  /**
   * Créé un noeud basé sur la valeur donnée.
   * 
   * @param pValue La valeur contenant les données du noeud (une valeur vide si null).
   */
  public StatelessSrcNode(IValueSrcContent pValue) {
    // A null argument is replaced by the detached value from createNullValue, so fMasterValue is
    // not null after construction.
    setMasterValue(pValue != null ? pValue : createNullValue());
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
    // Definitions are matched by identity against the constants; FILEPATH gives a path string or
    // null, ROLESSPECIFIER gives a new RolesSpecifier on each call, most others give this node,
    // and unknown ones go to the superclass.
    if (pDefinition == SrcFeatureRoles.USERROLES_ASPECT) {
      return (T) this;
    } else if (pDefinition == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) {
      return (T) getFilePathContent();
    } else if (pDefinition == STATELESSSRCNODE_ASPECT_TYPE) {
      return (T) this;
    } else if (pDefinition == ICopyMoveAspect.TYPE) {
      return (T) this;
    } else if (pDefinition == IRestoreNodeAspect.TYPE) {
      return (T) this;
    } else if (pDefinition == SrcFeatureRoles.ROLESSPECIFIER_ASPECT) {
      return (T) new RolesSpecifier();
    } else if (pDefinition == ILifeCycleAspect.TYPE) {
      return (T) this;
    }
    return super.getAspect(pDefinition);
  }

  @Override
  protected ISrcNodeLnk findChild(String pChildName) throws Exception {
    IValueSrcContent<?> vVal = getMasterValue().getChild(pChildName);
    // No stored child has this name, so a new record is created in the same database and wrapped
    // as a value named pChildName; it is not saved here, and saveMaster attaches it to the parent
    // on its first save.
    if (vVal == null) {
      IRecordStruct<IValue<?>> vRecord = (IRecordStruct) getMasterValue().getDb().newInstance();
      vVal = (IValueSrcContent) getMasterValue().getStruct().toValue(pChildName, vRecord);
      vRecord.setValue(vVal);
    }
    // Setting the parent link is what lets getContentStatus, setStatus, role resolution and
    // saveMaster walk up to the ancestors.
    return createNode(vVal).setNodeLnkParent(this);
  }

  /**
   * Factory for child and helper nodes; a subclass can override it so its children share its type.
   */
  protected StatelessSrcNode createNode(IValueSrcContent<?> pValue) {
    return new StatelessSrcNode(pValue);
  }

  /**
   * Detached SRC_CONTENT value with no record, used for null constructor input and after
   * removeSrc.
   */
  protected IValueSrcContent createNullValue() {
    return WspOdbTypes.SRC_CONTENT.toValue("", null);
  }

  @Override
  protected String getOriginalContentName() {
    return getMasterValue().getContentName();
  }

  @Override
  public boolean createAsFile() throws Exception {
    IValueSrcContent<?> vSrcValue = getWritableValue(true);
    // Only a node seen as -1 is created; getContentStatus also gives -1 when an ancestor is -1, so
    // a file under a removed folder can be created again here.
    if (getContentStatus() != -1) {
      return false; // Noeud existant
    }
    // Setting status 1 also forces every ancestor to status 2 before the content is cleared.
    setStatus(1);
    vSrcValue.resetContent();
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      IValueSrcContent<?> vValueNode = vIt.next();
      // Only children not at -1 are removed through removeSrc; children already at -1 keep their
      // records, which getTrashedNodes still lists.
      if (vValueNode.getContentStatus() != -1) {
        createNode(vValueNode).removeSrc();
      }
    }
    // The save walks up to the root, so new ancestors and this record are persisted together.
    save(true);
    return true;
  }

  @Override
  public boolean createAsFolder() throws Exception {
    IValueSrcContent<?> vSrcValue = getWritableValue(true);
    // Same flow as createAsFile but with folder status 2; existing content is still reset and live
    // children removed.
    if (getContentStatus() != -1) {
      return false; // Noeud existant
    }
    setStatus(2);
    vSrcValue.resetContent();
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      IValueSrcContent<?> vValueNode = vIt.next();
      if (vValueNode.getContentStatus() != -1) {
        createNode(vValueNode).removeSrc();
      }
    }
    save(true);
    return true;
  }

  @Override
  public long getContentSize() throws Exception {
    ValueBlob vBlob = getDefaultContentBlob();
    if (vBlob == null) {
      // No blob counts as size 0, for folders as well as for empty files.
      return 0;
    }
    return vBlob.getLength();
  }

  @Override
  public int getContentStatus() {
    int vStatus = getDefaultContentValue().getContentStatus();
    // The node's own -1 short-circuits before the ancestors are examined.
    if (vStatus == -1) {
      return -1;
    }
    // Un noeud dont un ancêtre n'existe pas est considéré comme inexistant.
    StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
    // Each ancestor's raw value status is checked; e.g. a file at status 1 whose grandparent is -1
    // reports -1, as if it were in the trash.
    for (; vParent != null; vParent = (StatelessSrcNode) vParent.getNodeLnkParent()) {
      if (vParent.getDefaultContentValue().getContentStatus() == -1) {
        return -1;
      }
    }
    return vStatus;
  }

  /**
   * Gives the status a trashed node should get back: -1 for a node that is still visible,
   * otherwise 1 if its blob still exists and 2 if not, so restoreNode infers file or folder from
   * the remaining content.
   */
  public int getContentStatusInTrash() throws Exception {
    int vStatus = getContentStatus();
    if (vStatus != -1) {
      return -1;
    }
    ValueBlob vBlob = getDefaultContentValue().getContent();
    return vBlob != null && vBlob.isExist() ? 1 : 2;
  }

  @Override
  public long getLastModif() throws Exception {
    return getDefaultContentValue().getLastModif();
  }

  @Override
  public long getTreeLastModif() throws Exception {
    return getDefaultContentValue().getTreeLastModif();
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) throws Exception {
    // A null list is replaced by a new one, so the result is always a list, possibly empty.
    if (pListToAppend == null) {
      pListToAppend = new ArrayList<String>();
    }
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    // Status 0 means any child not at -1; any other value must match exactly, e.g. 2 lists only
    // folders. Each child's own value status is used, not the ancestor-aware getContentStatus.
    if (pStatusChildren == 0) {
      while (vIt.hasNext()) {
        IValueSrcContent<?> vValueNode = vIt.next();
        if (vValueNode.getContentStatus() != -1) {
          pListToAppend.add(vValueNode.getContentName());
        }
      }
    } else {
      while (vIt.hasNext()) {
        IValueSrcContent<?> vValueNode = vIt.next();
        if (vValueNode.getContentStatus() == pStatusChildren) {
          pListToAppend.add(vValueNode.getContentName());
        }
      }
    }
    return pListToAppend;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    if (pListToAppend == null) {
      pListToAppend = new ArrayList<ISrcNode>();
    }
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      IValueSrcContent<?> vValueNode = vIt.next();
      if (vValueNode.getContentStatus() != -1) {
        pListToAppend.add(createNode(vValueNode).setNodeLnkParent(this));
      }
    }
    return pListToAppend;
  }

  /**
   * Permet de récupérer tous les noeuds de la corbeille (enfants directs)
   */
  public void getTrashedNodes(List<StatelessSrcNode> pListToAppend) throws Exception {
    // Direct children at -1 that are not phantom nodes; unlike the listing methods, pListToAppend
    // must not be null here.
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      IValueSrcContent<?> vValueNode = vIt.next();
      if (vValueNode.getContentStatus() == -1 && !vValueNode.isPhantomNode()) {
        pListToAppend.add((StatelessSrcNode) createNode(vValueNode).setNodeLnkParent(this));
      }
    }
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    ValueBlob vBlob = getDefaultContentBlob();
    // A stored blob is read when it exists; otherwise a file (status 1) gives an empty stream and
    // any other raw status gives null.
    if (vBlob != null && vBlob.isExist()) {
      InputStream vIn = vBlob.getInputStream(false);
      return pEnsureBuffered ? new BufferedInputStream(vIn) : vIn;
    }
    return getDefaultContentValue().getContentStatus() == 1 ? StreamUtils.EMPTY_INPUTSTREAM : null;
  }

  protected ValueBlob getDefaultContentBlob() {
    return getDefaultContentValue().getContent();
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    // The content is created on demand; the wrapper defers setting status 1 and saving until
    // close, and a null stream is returned unwrapped.
    OutputStream vOut = getWritableValue(true).getOrCreateContent().asOutputStream(false, pEnsureBuffered);
    return vOut == null ? null : new ContentOutputStream(vOut);
  }

  /**
   * Copies an existing blob without a stream, then sets file status (ancestors become folders) and
   * saves in the same call.
   */
  public void writeFrom(IBlob pBlob) throws Exception {
    IValueSrcContent<?> vSrcValue = getWritableValue(true);
    vSrcValue.getOrCreateContent().writeFrom(pBlob, false);
    setStatus(1);
    save(true);
  }

  @Override
  public boolean removeSrc() throws Exception {
    IValueSrcContent<?> vSrcValue = getWritableValue(true);
    // A record that was never saved is only detached and false is returned; a stored record is
    // deleted and true is returned. Either way the node then holds a fresh empty value.
    if (vSrcValue.getMainRecord().getIdentity().isNew()) {
      setMasterValue(createNullValue());
      return false;
    }
    vSrcValue.getDb().delete(vSrcValue.getMainRecord());
    setMasterValue(createNullValue());
    return true;
  }

  public void fillField(IFieldsCollector pFieldsToCollect, String pDataKey) throws Exception {
    // Keys are compared by reference with the constants, so callers must pass those constant
    // instances; any other key leaves the collector untouched.
    if (pDataKey == SrcFeatureFields.DATAKEY_MODIFICATIONUSER) {
      pFieldsToCollect.setData(pDataKey, getDefaultContentValue().getLastUser());
    } else if (pDataKey == SrcFeatureLifeCycle.DATAKEY_LCSTATE) {
      pFieldsToCollect.setData(pDataKey, getLcState());
    } else if (pDataKey == SrcFeatureLifeCycle.DATAKEY_LCDT) {
      pFieldsToCollect.setData(pDataKey, getLcDate());
    } else if (pDataKey == SrcFeatureLifeCycle.DATAKEY_LCBY) {
      pFieldsToCollect.setData(pDataKey, getLcBy());
    }
  }

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // When the source is the same kind of node with existing binary content, it is copied directly
    // through writeFrom; otherwise, like any other source, it goes through the generic copy.
    StatelessSrcNode vSrcFrom = pFrom.getAspect(STATELESSSRCNODE_ASPECT_TYPE);
    if (vSrcFrom != null) {
      // Copie directe du contenu binaire lorsqu'il existe.
      ValueBlob vContent = vSrcFrom.getDefaultContentValue().getContent();
      if (vContent != null && vContent.isExist()) {
        writeFrom(vContent);
      } else {
        SrcFeatureCopyMove.defaultCopy(vSrcFrom, this, pIfTargetExist, pOptions);
      }
    } else {
      SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
    }
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // Moves always use the generic behaviour, without a direct path.
    SrcFeatureCopyMove.defaultMove(pFrom, this, pIfTargetExist, pOptions);
  }

  @Override
  public ISrcNode restoreNode(Map<String, Object> pOptions) throws Exception {
    IValueSrcContent<?> vSrcValue = getWritableValue(true);
    // Only a value whose own status is -1 is restored; because setStatus with 1 or 2 also marks
    // ancestors as folders, restoring a node inside a trashed folder brings those ancestors back
    // as folders too.
    if (vSrcValue.getContentStatus() == -1) { // On teste ici car le statut doit être forcément un FOLDER ou EXIST
      setStatus(getContentStatusInTrash());
      save(true);
    }
    return this;
  }

  @Override
  public String getLcState() {
    // Without a lifecycle extension, the state is an empty string, the date -1 and the author
    // null.
    IValueLifeCycle vLifeCycle = getLifeCycleValue();
    return vLifeCycle != null ? vLifeCycle.getLcState() : "";
  }

  @Override
  public long getLcDate() {
    IValueLifeCycle vLifeCycle = getLifeCycleValue();
    return vLifeCycle != null ? vLifeCycle.getLcDate() : -1;
  }

  @Override
  public String getLcBy() {
    IValueLifeCycle vLifeCycle = getLifeCycleValue();
    return vLifeCycle != null ? vLifeCycle.getLcBy() : null;
  }

  @Override
  public void updateLc(String pNewState, long pDate, String pBy, Object... pOptions) {
    // The extension is created if missing and saved without changing the last-modified date or
    // user.
    IValueLifeCycle vLifeCycle = getWritableValue(true).getOrCreateExtension(WspOdbTypes.LIFECYCLE);
    vLifeCycle.updateLc(pNewState, pDate, pBy, pOptions);
    saveExtensions(false);
  }

  public ORID getRid() {
    // Null when the value has no main record; for a record not yet saved, the identity is still a
    // new one.
    IRecordStruct<IValue<?>> vRecord = getMasterValue().getMainRecord();
    return vRecord != null ? vRecord.getIdentity() : null;
  }

  public String getFilePathContent() {
    // Null when there is no blob or when the blob is not backed by a file.
    ValueBlob vContent = getDefaultContentValue().getContent();
    if (vContent == null) {
      return null;
    }
    File vFile = vContent.getFile();
    if (vFile == null) {
      return null;
    }
    return vFile.getPath();
  }

  @Override
  public RolesSet overrideRoles(RolesSet pSetToUpdate) {
    // A user must be bound to the thread, since it is dereferenced. Without a set, the user's own
    // base roles are used, or an empty set; the principals are the user's flattened groups or only
    // the account, and the specifiers apply from the root down to this node.
    IUser vUser = ThreadUser.getUser();
    if (pSetToUpdate == null) {
      IUserRolable vUserRolable = vUser.getAdapted(IUserRolable.class);
      pSetToUpdate = vUserRolable != null ? vUserRolable.overrideRoles(null) : new RolesSet();
    }
    IUserGroupable vUserGroupable = vUser.getAdapted(IUserGroupable.class);
    String[] vFlattenedUsers = vUserGroupable != null ? vUserGroupable.getFlattenedGroups() : new String[] { vUser.getAccount() };
    overrideRoles(pSetToUpdate, vFlattenedUsers);
    return pSetToUpdate;
  }

  @Override
  public RolesSet getInheritedRoles() throws Exception {
    // Same start as overrideRoles but only ancestors' specifiers are applied, so this node's own
    // rules are excluded; a root node returns the user's base roles.
    IUser vUser = ThreadUser.getUser();
    IUserRolable vUserRolable = vUser.getAdapted(IUserRolable.class);
    RolesSet vSetToUpdate = vUserRolable != null ? vUserRolable.overrideRoles(null) : new RolesSet();
    StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
    if (vParent != null) {
      IUserGroupable vUserGroupable = vUser.getAdapted(IUserGroupable.class);
      String[] vFlattenedUsers = vUserGroupable != null ? vUserGroupable.getFlattenedGroups() : new String[] { vUser.getAccount() };
      vParent.overrideRoles(vSetToUpdate, vFlattenedUsers);
    }
    return vSetToUpdate;
  }

  protected IValueLifeCycle getLifeCycleValue() {
    // Read-only lookup; null when the node has no lifecycle extension.
    return fMasterValue.getExtension(WspOdbTypes.LIFECYCLE);
  }

  public IValueSrcContent<?> getDefaultContentValue() {
    return fMasterValue;
  }

  public IValueSrcContent<?> getMasterValue() {
    return fMasterValue;
  }

  protected void setStatus(int pStatus) throws Exception {
    // A positive status first forces the parent to folder recursively: setStatus(1) on a/b/c sets
    // a to 2, then b to 2, then c to 1. Status -1 leaves ancestors as they are. Nothing is saved
    // here; callers save afterwards, and saveMaster's walk up persists the changed ancestors.
    if (pStatus > 0) { // Création de noeud (contenu) : on s'assure que le parent est un dossier
      ISrcNodeLnk vParent = getNodeLnkParent();
      if (vParent != null) {
        ((StatelessSrcNode) vParent).setStatus(2);
      }
    }
    IValueSrcContent<?> vSrc = getWritableValue(true);
    // The status is written only when it differs, so records that already hold it are not marked
    // dirty.
    if (vSrc.getContentStatus() != pStatus) {
      vSrc.setContentStatus(pStatus);
    }
  }

  public boolean isCompositeValue() {
    return false;
  }

  public void overrideRoles(Set<String> pSetToUpdate, String[] pForUsers) {
    ISrcNodeLnk vParent = getNodeLnkParent();
    // Recursion reaches the root first, so the root's specifier acts on the set first and this
    // node's own specifier acts last.
    if (vParent != null) {
      ((StatelessSrcNode) vParent).overrideRoles(pSetToUpdate, pForUsers);
    }
    IValueSrcContent<?> vSrc = getWritableValue(false);
    if (vSrc != null) {
      ValueRolesSpecifier vRoleSpecif = vSrc.getExtension(WspOdbTypes.ROLES_SPECIFIER);
      if (vRoleSpecif != null) {
        vRoleSpecif.overrideRoles(pSetToUpdate, pForUsers);
      }
    }
  }

  protected void setMasterValue(IValueSrcContent<?> pValueContent) {
    this.fMasterValue = pValueContent;
  }

  public IValueSrcContent<?> getWritableValue(boolean pForceToCreate) {
    return fMasterValue;
  }

  public void saveExtensions(boolean pUpdateLastModifAndUser) {
    save(pUpdateLastModifAndUser);
  }

  /**
   * Keeps this record and every ancestor's record in the transaction, following the parent chain
   * up to the root.
   */
  public void keepRecordsInTransaction() {
    getMasterValue().getDb().keepRecordInTransaction(getMasterValue().getMainRecord());
    if (fParent != null) {
      ((StatelessSrcNode) fParent).keepRecordsInTransaction();
    }
  }

  protected void saveMaster() {
    IValueSrcContent<?> vSrcToSave = getMasterValue();
    StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
    // A clean record only forwards the save to the parent chain, so dirty ancestors are still
    // persisted.
    if (vSrcToSave != null && vSrcToSave.getMainRecord().isDirty()) {
      IDatabase vDb = vSrcToSave.getDb();
      vDb.begin();
      try {
        // A new record gets an identity through enforceRid, is registered in the parent under its
        // content name, and the parent is saved before the record itself.
        if (vSrcToSave.getMainRecord().getIdentity().isNew()) {
          // + Si contenu nouveau => ajoute dans le parent et sauve le parent.
          if (vParent != null) {
            vDb.enforceRid(vSrcToSave.getMainRecord());
            IValueSrcContent<?> vOld = vParent.getMasterValue().putChild(getContentName(), vSrcToSave);
            // Another value already held this name in the parent; putChild has replaced it and
            // only a warning is logged.
            if ((vOld != null) && (vOld != vSrcToSave)) {
              LogMgr.publishTrace("Two children appended with the same name '%s' in '%s'", ILogMsg.LogType.Warning, getContentName(), getSrcUri());
            }
            vParent.save(true);
          }
          vDb.save(vSrcToSave.getMainRecord());
        } else {
          // An existing record saves its parent first, then itself, so each save climbs to the
          // root.
          if (vParent != null) { // Si contenu existe déjà => sauve le parent, puis le contenu.
            vParent.save(true);
          }
          vDb.save(vSrcToSave.getMainRecord());
        }
      } catch (Exception e) {
        // Any failure rolls back and is rethrown unchecked, so the commit and release of retained
        // objects run only on success.
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      vDb.getRetainedObjects().clear(); // Libère les objets retenus par la transaction.
    } else {
      if (vParent != null) {
        vParent.save(true);
      }
    }
  }

  protected void save(boolean pUpdateLastModifAndUser) {
    IValueSrcContent<?> vSrcToSave = getMasterValue();
    // Only a dirty record is stamped and saved in a transaction; otherwise saveMaster still runs
    // to save dirty ancestors.
    if (vSrcToSave != null && vSrcToSave.getMainRecord().isDirty()) {
      IDatabase vDb = vSrcToSave.getDb();
      vDb.begin();
      try {
        onBeforeSave(vSrcToSave, pUpdateLastModifAndUser);
        saveMaster();
      } catch (Exception e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      vDb.getRetainedObjects().clear(); // Libère les objets retenus par la transaction.
    } else {
      saveMaster();
    }
  }

  protected void onBeforeSave(IValueSrcContent<?> pSrcValue, boolean pUpdateLastModifAndUser) {
    // Passing false keeps the last-modified date and user unchanged for extension-only saves such
    // as updateLc and roles; without a thread user, the last user is set to an empty string.
    if (pUpdateLastModifAndUser) {
      pSrcValue.updateLastModif();
      IUser vUser = ThreadUser.getUser(); // Chaîne vide plutôt que null si aucun utilisateur.
      pSrcValue.setLastUser(vUser != null ? vUser.getAccount() : "");
    }
  }

}
