/*
 * Wraps an ISrcContent and lets a call through only when the matching bit of the fRights mask is
 * set; otherwise it throws ScSecurityException. Type, input stream, last modification, size and
 * status all share bit 1. Listing uses bit 2, writing 4, removal 8, and file or folder creation
 * 0x20 and 0x40. Name, equality, hash code and toString pass through unchecked. The wrapper also
 * serves as its own IAccessRightsAspect.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import eu.velvevo.commons.security.ScSecurityException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcContentRestrictRights implements ISrcContent, IAccessRightsAspect {
	protected ISrcContent fSubSource = null;
	/**
	 * Defaults to ALL_RIGHTS, but the constructor always overwrites it with the given mask.
	 */
	protected int fRights = SrcFeatureRights.ALL_RIGHTS;

	/**
	 * Le constructeur wrap une source.
	 *
	 * @param pSource
	 * @param pRights
	 */
	public SrcContentRestrictRights(ISrcContent pSource, int pRights) {
		fSubSource = pSource;
		fRights = pRights;
	}


	@Override
	public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
		// Asking for the rights aspect returns the wrapper itself, so callers see the restricted
		// mask rather than the wrapped source's.
		if(pDefinition == IAccessRightsAspect.TYPE){
			return this;
		}
		Object vResult = fSubSource.getAspect(pDefinition);
		// Rights are checked only when the wrapped source actually supplies the aspect. A missing
		// aspect yields null with no check, while a present one is refused unless the definition's
		// rightsToCheck are allowed.
		if(vResult != null){
			if(SrcFeatureRights.isAllowed(this, pDefinition.rightsToCheck())){
				return vResult;
			} else {
				throw new ScSecurityException();
			}
		}
		return null;
	}


	@Override
	public boolean equals(Object obj) {
		// Equality and hash code are delegated to the wrapped source, unwrapping another wrapper.
		return fSubSource.equals(obj instanceof SrcContentRestrictRights ? ((SrcContentRestrictRights) obj).fSubSource : obj);
	}

	@Override
	public int hashCode() {
		return fSubSource.hashCode();
	}

	@Override
	public String getContentName() {
		return fSubSource.getContentName();
	}

	@Override
	public String getContentType() throws Exception {
		if((fRights & 1) != 0){
			return fSubSource.getContentType();
		} else {
			throw new ScSecurityException();
		}
	}

	@Override
	public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
		if((fRights & 1) != 0){
			return fSubSource.newInputStream(pEnsureBuffered);
		} else {
			throw new ScSecurityException();
		}
	}

	@Override
	public long getLastModif() throws Exception {
		if((fRights & 1) != 0){
			return fSubSource.getLastModif();
		} else {
			throw new ScSecurityException();
		}
	}

	@Override
	public long getTreeLastModif() throws Exception {
		// Unlike the other getters, this one goes through SrcFeatureRights.isAllowed with mask 3
		// instead of testing fRights directly.
		if(SrcFeatureRights.isAllowed(this, 3)){
			return fSubSource.getTreeLastModif();
		} else {
			throw new ScSecurityException();
		}
	}

	@Override
	public List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
		if((fRights & 2) != 0){
			return fSubSource.listChildrenNames(pListToAppend, pStatusChilds);
		} else {
			throw new ScSecurityException();
		}
	}

	@Override
	public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
		if((fRights & 4) != 0){
			return fSubSource.newOutputStream(pEnsureBuffered);
		}  else {
			throw new ScSecurityException();
		}
	}

	@Override
	public int getRights() throws Exception {
		// Only rights granted both here and by the wrapped source survive; for example, a mask of
		// 0x7 over a source allowing 0x5 reports 0x5.
		return fRights & SrcFeatureRights.getAllowedRights(fSubSource);
	}

	@Override
	public long getContentSize() throws Exception {
		if((fRights & 1) != 0){
			return fSubSource.getContentSize();
		}  else {
			throw new ScSecurityException();
		}
	}

	@Override
	public int getContentStatus() throws Exception {
		if((fRights & 1) != 0){
			return fSubSource.getContentStatus();
		}  else {
			throw new ScSecurityException();
		}
	}

	@Override
	public boolean createAsFile() throws Exception {
		if((fRights & 0x20) != 0){
			return fSubSource.createAsFile();
		}  else {
			throw new ScSecurityException();
		}
	}

	@Override
	public boolean createAsFolder() throws Exception {
		if((fRights & 0x40) != 0){
			return fSubSource.createAsFolder();
		}  else {
			throw new ScSecurityException();
		}
	}

	@Override
	public boolean removeSrc() throws Exception {
		// Status is read from the wrapped source directly, so bit 1 is not required here. Content
		// that is neither CONTENTSTATUS_EXIST nor CONTENTSTATUS_EXIST_NOCONTENT returns false
		// without checking bit 8 or throwing.
		switch (fSubSource.getContentStatus()) {
			case CONTENTSTATUS_EXIST:
			case CONTENTSTATUS_EXIST_NOCONTENT:
				if((fRights & 8) != 0){
					return fSubSource.removeSrc();
				} else {
					throw new ScSecurityException();
				}
		}
		return false;
	}


	@Override
	public String toString() {
		return fSubSource.toString();
	}
}
