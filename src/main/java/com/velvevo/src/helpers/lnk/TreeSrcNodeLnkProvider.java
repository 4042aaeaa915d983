/*
 * Maintains a tree of ISrcNodeLnk whose inner nodes are AncestorFolder placeholders and whose
 * leaves wrap ISrcNode instances registered at a URI. Callers add leaves with addLeaf. It resolves
 * the parent URI from fRoot, attaches the leaf there and marks each folder on the way up as
 * existing. isUriOccupied then reports whether a URI is already taken. Aspect lookups on the
 * provider and on every folder fall back to the shared fBase, so one setBase call affects the
 * whole tree.
 */
package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Permet de gérer une arborescence de {@link ISrcNodeLnk}. {@link AncestorFolder}.
 *
 */
public class TreeSrcNodeLnkProvider {
	/**
	 * Root of the tree; getTreeRoot returns this same instance, and every URI lookup starts from
	 * it.
	 */
	protected AncestorFolder fRoot = new AncestorFolder();
	protected ISrcAspectable fBase = null;

	/**
	 * Inner node with no content of its own; its status starts at CONTENTSTATUS_NULL and changes
	 * only through setStatusExist.
	 */
	public class AncestorFolder extends SrcNodeLnkBase {
		protected int fStatus = CONTENTSTATUS_NULL;
		protected Map<String,ISrcNodeLnk> fChildren = new HashMap<>();

		@Override
		public <T> T getAspect(ISrcAspectDef<T> pDefinition) throws Exception {
			T vResult = super.getAspect(pDefinition);
			// Falls back to the provider's base only when the link's own lookup finds nothing, so
			// every folder shares fBase's aspects.
			if(vResult == null && fBase != null){
				vResult = fBase.getAspect(pDefinition);
			}
			return vResult;
		}

		@Override
		protected ISrcNodeLnk findChild(String pChildName) throws Exception {
			ISrcNodeLnk vChild = fChildren.get(pChildName);
			// Any unknown name gets a new placeholder folder, stored so that the next lookup of
			// the same name returns the same instance.
			if(vChild == null){
				vChild = new AncestorFolder().overideContentName(pChildName).setNodeLnkParent(this);
				fChildren.put(pChildName, vChild);
			}
			return vChild;
		}

		@Override
		protected String getOriginalContentName() {
			return fName;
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
		public long getContentSize() throws Exception {
			return 0;
		}

		@Override
		public int getContentStatus() throws Exception {
			return fStatus;
		}

		@Override
		public long getTreeLastModif() throws Exception {
			return 0;
		}

		@Override
		public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) throws Exception {
			// A status of 0 selects every child whose status is above 0, while any other value
			// selects only children with exactly that status. A null list is replaced by a new one
			// sized to the child count.
			if(pStatusChildren == 0){
			    if(pListToAppend == null){
				    pListToAppend = new ArrayList<>(fChildren.size());
			    }
				for(Map.Entry<String, ISrcNodeLnk> vChild : fChildren.entrySet()){
					if(vChild.getValue().getContentStatus() > 0){
						pListToAppend.add(vChild.getKey());
					}
				}
			} else {
			    if(pListToAppend == null){
				    pListToAppend = new ArrayList<>(fChildren.size());
			    }
				for(Map.Entry<String, ISrcNodeLnk> vChild : fChildren.entrySet()){
					if(vChild.getValue().getContentStatus() == pStatusChildren){
						pListToAppend.add(vChild.getKey());
					}
				}
			}
			return pListToAppend;
		}

		@Override
		public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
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

		protected void setStatusExist () {
			// Climbs through fParent until a folder has no parent, setting each one to
			// CONTENTSTATUS_EXIST_NOCONTENT. The cast holds because parents here are only ever set
			// to an AncestorFolder.
			if(fStatus != CONTENTSTATUS_EXIST){
				fStatus = ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT;
				if(fParent != null){
					((AncestorFolder)fParent).setStatusExist();
				}
			}
		}

		protected void addLeaf(String pChildName, ISrcNode pChild) throws Exception {
			// Replaces any existing child of the same name, folder or leaf, then marks this folder
			// and its ancestors as existing.
			ISrcNodeLnk vChild = new SrcNodeLnkFrontEnd(pChild, pChild.getSrcUri()).overideContentName(pChildName).setNodeLnkParent(this);
			fChildren.put(pChildName, vChild);
			setStatusExist();
		}

	}

	public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
		// The provider answers ISrcServer.TYPE itself; anything else goes to the base, or gives
		// null when no base is set.
		if(pDefinition == ISrcServer.TYPE){
			return this;
		}
		return fBase != null ? fBase.getAspect(pDefinition) : null;
	}

	public ISrcAspectable getBase() {
		return fBase;
	}

	public void setBase(ISrcAspectable pBase) {
		fBase = pBase;
	}

	public boolean isUriOccupied(String pUriLeave) throws Exception {
		ISrcNodeLnk vNode = (ISrcNodeLnk) fRoot.findNodeByUri(pUriLeave);
		// A folder counts as occupied only once setStatusExist has run on it, which happens when a
		// leaf is added beneath it. Any other result, whether a leaf wrapper or null, counts as
		// occupied.
		if(vNode instanceof AncestorFolder){
			return vNode.getContentStatus() == ISrcContent.CONTENTSTATUS_EXIST_NOCONTENT;
		}
		return true;
	}

	public boolean addLeaf(String pUriLeave, ISrcNode pSrcLeave) throws Exception {
		String vParentUri = SrcFeatureUris.extractParentFromUri(pUriLeave);
		ISrcNodeLnk vNode = (ISrcNodeLnk) fRoot.findNodeByUri(vParentUri);
		// Leaves can only hang under folders: if the parent URI resolves to anything else, nothing
		// is added and false is returned.
		if(vNode instanceof AncestorFolder){
			((AncestorFolder)vNode).addLeaf(SrcFeatureUris.extractLeafNameFromUri(pUriLeave), pSrcLeave);
			return true;
		}
		return false;
	}


	public ISrcNodeLnk getTreeRoot(){
		return fRoot;
	}
}
