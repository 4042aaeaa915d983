/*
 * Base for nodes that can be read but not changed. It answers as its own access-rights aspect with
 * a fixed rights value. Its copy, move, create, output-stream and remove calls throw
 * ScSecurityException before touching any data, and its trashed-node list is empty.
 */
package eu.velvevo.wspodb.wsp.src;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.rights.IAccessRightsAspect;

import eu.velvevo.commons.security.ScSecurityException;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public abstract class OdbReadOnlySrcNode extends OdbWspSrcNodeAbstract implements IAccessRightsAspect {

  public OdbReadOnlySrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
    // Answering the access-rights aspect here makes getRights below the rights source for these
    // nodes.
    if (pDefinition == IAccessRightsAspect.TYPE) {
      return (T) this;
    }
    return super.getAspect(pDefinition);
  }

  @Override
  public int getRights() throws Exception {
    // The same value is returned for every read-only node and every user.
    return 3;
  }

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // Copy and move both throw, so callers see a security error rather than a silent no-op.
    throw new ScSecurityException(4);
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    throw new ScSecurityException(4);

  }

  @Override
  public boolean createAsFile() throws Exception {
    // Creation and output streams throw with their own codes, so no file, folder or content can be
    // written.
    throw new ScSecurityException(32);
  }

  @Override
  public boolean createAsFolder() throws Exception {
    throw new ScSecurityException(64);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    throw new ScSecurityException(4);
  }

  @Override
  public boolean removeSrc() throws Exception {
    throw new ScSecurityException(4);
  }

  public List<ISrcNode> getTrashedNodes() throws Exception {
    // Collections.emptyList is immutable, so callers cannot add to the returned list.
    return Collections.emptyList();
  }

}
