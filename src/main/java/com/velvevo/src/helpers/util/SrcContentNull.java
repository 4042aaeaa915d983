/*
 * Null-object content: it has no name, size, streams or children, reports CONTENTSTATUS_NULL, and
 * refuses every create or remove by returning false.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.helpers.base.SrcContentBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcContentNull extends SrcContentBase {
	@Override
	public List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
		// Returns null rather than an empty list, so callers have to tell "no listing" apart from
		// an empty folder.
		return null;
	}

	@Override
	public long getTreeLastModif() throws Exception {
		return 0;
	}

	@Override
	public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
		return null;
	}

	@Override
	public String getContentName() {
		return "";
	}

	@Override
	public long getContentSize() throws Exception {
		return 0;
	}

	@Override
	public int getContentStatus() throws Exception {
		return CONTENTSTATUS_NULL;
	}

	@Override
	public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
		return null;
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
	public boolean removeSrc() throws Exception {
		return false;
	}

	@Override
	public String toString() {
		return "<srcContent type=\"null\"/>";
	}
}
