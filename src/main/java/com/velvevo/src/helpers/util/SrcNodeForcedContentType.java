package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.mime.MimeMgr;

public class SrcNodeForcedContentType extends SrcNodeWrapper {
    /**
     * Content type que l'on va forcer sur la source SrcNode
     */
    protected String fContentType;

    /**
     * Crée une source forçant la valeur de {@link SrcNodeForcedContentType}
     * @param pSubSource ISrcNode à encapsuler
     */
    public SrcNodeForcedContentType(ISrcNode pSubSource) {
        super(pSubSource);
    }

    /**
     * Crée une source forçant la valeur de {@link SrcNodeForcedContentType}
     * @param pSubSource ISrcNode à encapsuler
     * @param pMimeType contentType à définir
     */
    public SrcNodeForcedContentType(ISrcNode pSubSource,String pMimeType) {
        super(pSubSource);
        fContentType = pMimeType;
    }

    /**
     * Crée une source forçant la valeur de {@link SrcNodeForcedContentType}
     * @param pSubSource ISrcConent à encapsuler
     */
    public SrcNodeForcedContentType(ISrcContent pSubSource) {
        super(pSubSource);
    }

    /**
     * Crée une source forçant la valeur de {@link SrcNodeForcedContentType}
     * @param pSubSource ISrcContent à encapsuler
     * @param pMimeType contentType à définir
     */
    public SrcNodeForcedContentType(ISrcContent pSubSource,String pMimeType) {
        super(pSubSource);
        fContentType = pMimeType;
    }

    /**
     * Child nodes are wrapped without a forced type, so they use their own type or one guessed
     * from their name.
     */
    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) throws Exception {
        return new SrcNodeForcedContentType(pSubSource);
    }

    /**
     * Order of resolution: the forced value, then the wrapped type, then a guess from the content
     * name. The result can still be null.
     */
    @Override
    public String getContentType() throws Exception {
        // Si la propriété contentType est forcée, on la renvoie
        if(fContentType!=null) {
            return fContentType;
        }
        // Sinon on recherche une valeur de contentType
        String vResult = super.getContentType();
        if(vResult != null){
            return vResult;
        }
        vResult = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(getContentName());
        return vResult;
    }

    /**
     * Change la valeur à publier dans getContentType
     * @param pContentType mime type à définir
     */
    public void setContentType(String pContentType) {
        fContentType = pContentType;
    }
}
