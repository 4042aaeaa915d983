/*
 * Serves a blob as a source node: content, length and an optional writable stream come from the
 * IBlob, while content type and tree modification time are fixed at construction. Status is always
 * CONTENTSTATUS_EXIST, whatever the blob holds.
 */
package com.velvevo.src.helpers.util;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IBlobWritable;

import java.io.InputStream;
import java.io.OutputStream;

public class SrcNodeFromBlob extends SrcNodeNull {

	protected IBlob fBlob = null;
	/**
	 * Stays -1 when a constructor without pLastUpdt is used, and getTreeLastModif returns it as
	 * is.
	 */
	protected long fLastUpdt = -1;
	protected String fContentType = null;

	public SrcNodeFromBlob(IBlob pInput) {
	    super("");
		fBlob = pInput;
		// The constructors without pContentType take the type from the blob; the others use the
		// given value, which may be null.
		fContentType = pInput.getContentType();
	}

	public SrcNodeFromBlob(IBlob pInput, long pLastUpdt, String pContentType){
	    super("");
		fBlob = pInput;
		fLastUpdt = pLastUpdt;
		fContentType = pContentType;
	}

    public SrcNodeFromBlob(String pUri, IBlob pInput) {
        super(pUri);
        fBlob = pInput;
        fContentType = pInput.getContentType();
    }

    public SrcNodeFromBlob(String pUri, IBlob pInput, long pLastUpdt, String pContentType){
        super(pUri);
        fBlob = pInput;
        fLastUpdt = pLastUpdt;
        fContentType = pContentType;
    }

	@Override
	public String toString() {
		return "<srcNode type=\"Buffered\"/>";
	}

	@Override
	public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
		// pEnsureBuffered is ignored; the blob is always asked with false.
		return fBlob.getInputStream(false);
	}

	@Override
	public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
		// Only writable blobs give an output stream; any other blob returns null instead of
		// throwing.
		if (fBlob instanceof IBlobWritable ){
			return ((IBlobWritable)fBlob).asOutputStream(false, pEnsureBuffered);
		} else {
			return null;
		}
	}

	@Override
	public int getContentStatus() throws Exception {
		return CONTENTSTATUS_EXIST;
	}

	@Override
	public long getTreeLastModif() throws Exception {
	    return fLastUpdt;
	}

	@Override
	public long getContentSize() throws Exception {
		return fBlob.getLength();
	}

	@Override
	public String getContentType() throws Exception {
		return fContentType;
	}

}
