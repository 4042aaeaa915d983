/*
 * Presents the wrapped content as the output of a transform chain: each stream or size request
 * runs fTransform over the wrapped node through SrcFeatureTransform. The measured size is cached
 * in fComputedSize, which also drives getContentStatus. As a result, status reflects the transform
 * only after getContentSize has run once. The wrapper answers as its own ISrcContent, transform
 * aspect and single-entry ISrcServer.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.transform.ITransformAspect;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.base.SrcContentWrapper;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.stream.bytes.OutputStreamCounter;

import java.io.InputStream;

public class SrcContentTransform extends SrcContentWrapper implements ITransformAspect, ISrcServer {
	protected HTransformParams fTransform = null;
	/**
	 * -1 means not yet computed, -2 means the transform produced no stream, and any value from 0
	 * up is the cached byte count.
	 */
	protected int fComputedSize = -1;

	public SrcContentTransform(ISrcContent pElem, HTransformParams pTransform) {
		super(pElem);
		fTransform = pTransform;
	}

	@Override
	protected Object getAspectForThis(ISrcAspectDef pDefinition) throws Exception {
		if(pDefinition == ISrcContent.TYPE){
			return this;
		}
		if(pDefinition == ITransformAspect.TYPE){
			return this;
		}
		if(pDefinition == ISrcServer.TYPE){
			return this;
		}
		return super.getAspectForThis(pDefinition);
	}

	@Override
	protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition) throws Exception {
		// Aspects that can read content are never taken from the wrapped source, so they come only
		// from this wrapper or its superclass.
		return !pDefinition.canReadContent() && super.isAspectFromSubSourceAllowed(pDefinition);
	}

	@Override
	public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
		// The transform runs again on every call; unlike the size, nothing is cached here.
		IByteStream vStream = SrcFeatureTransform.transformContent(getSubSrcNode(), fTransform);
		return vStream != null ? vStream.getInputStream(true): null;
	}

    @Override
    public long getContentSize() throws Exception{
        // The output is written into a counting stream to measure it: 1200 bytes, for example,
        // sets fComputedSize to 1200, and later calls return that without rerunning the transform.
        // The stream is closed even if writing fails, which leaves -1 so the next call tries
        // again.
        if(fComputedSize == -1){
            IByteStream vStream = SrcFeatureTransform.transformContent(getSubSrcNode(), fTransform);
            if(vStream!=null){
				OutputStreamCounter vCounter = new OutputStreamCounter();
                try {
                    vStream.writeIn(vCounter);
                } finally {
                    vStream.closeStream();
                }
                fComputedSize = vCounter.getLength();
                return fComputedSize;
            } else {
                fComputedSize = -2;
            }
        }
        return (fComputedSize == -2) ? 0: fComputedSize;
	}

	@Override
	public IByteStream transform(HTransformParams pTransform) throws TransformContentException, Exception {
		// Works on a clone of fTransform, so appending the caller's step leaves this wrapper's
		// chain unchanged; the result is this chain followed by pTransform.
		HTransformParams vParams = fTransform.hClone(true);
        vParams.hAddNextTransformAtEnd(pTransform);
		return SrcFeatureTransform.transformContent(getSubSrcNode(), vParams);
	}

	@Override
	public int getContentStatus() throws Exception {
		if(fComputedSize == -2){
			return CONTENTSTATUS_NULL;
		}
		if(fComputedSize >= 0){
			return CONTENTSTATUS_EXIST;
		}
		return super.getContentStatus();
	}

	@SuppressWarnings("deprecation")
	@Override
	public final ISrcContent findContentByUri(String pUri) throws Exception {
	    assert pUri != null;
		// Acts as a server holding only itself at the empty URI. Any other URI gives
		// ISrcContent.NULL, and so does null when assertions are off.
		if(pUri != null && pUri.length() == 0){
			return this;
		} else {
			return ISrcContent.NULL;
		}
	}

}
