package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ISrcNode intermédiaire entre un ISrcServer et un ISrcNode. Il permet de mettre en cache un ISrcContent et d'avoir un lien stable
 * sur une uri
 *
 * Les URIs d'un serveur peuvent changer facilement (par exemple pour un {@link DynSrcListChildren}). Si lorqu'on recherche un ISrcNode
 * dans un ISrcSérver cela revient à répéter à chaque lancement d'un IScTask (ou de tout autres accés) une recherche dans le serveur fort
 * consommateur de ressources. En plaçant un SrcNodeFrontEnd en amont du serveur, on fixe l'uri et metre donc le client à l'abris des
 * variations d'URI.
 *
 */
public class SrcNodeFrontEnd extends SrcNodeBase implements ISrcNode, IRefreshAspect {
	protected ISrcServer fBackEndServer = null;
	protected ISrcContent fCachedSrcContent = null;

	/**
	 * Constructeur avec une uri.
	 */
	public SrcNodeFrontEnd(ISrcServer pBackEndServer, String pUri) throws Exception {
		fBackEndServer = pBackEndServer;
		fUri = pUri;
		// The content is resolved once, here. Later changes on the server are seen only after
		// refresh().
		fCachedSrcContent = fBackEndServer.findContentByUri(fUri);
	}

	@Override
	public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
	    Object vResult = super.getAspect(pDefinition);
		if(vResult != null){
			return vResult;
		}

		if(pDefinition == IRefreshAspect.TYPE){
			return this;
		}
		// Bijection aspects are never searched in the cached content or on the server.
		if(pDefinition.isBijection()){
			return null;
		}
		// on cherche dans le content en cache
		vResult = fCachedSrcContent.getAspect(pDefinition);
		if(vResult!=null){
			return vResult;
		}
		// Aspects that read content, properties or meta come only from the cached content. Only
		// other aspects are asked of the server.
		if(pDefinition.canReadContent() || pDefinition.canReadProperties() || pDefinition.canReadMeta()) {
			return null;
		}
		return fBackEndServer.getAspect(pDefinition);
	}

	@Override
	public ISrcContent findContentByUri(String pUri) throws Exception {
		// Goes straight to the server, bypassing the cached content.
		return fBackEndServer.findContentByUri(pUri);
	}

	@Override
	public ISrcNode findNodeChild(String pChildName) throws Exception {
		// Each child node triggers a server lookup in its constructor.
		return new SrcNodeFrontEnd(fBackEndServer, fUri+"/"+pChildName);
	}

	@Override
	public ISrcNode findNodeByUri(String pUri) throws Exception {
		return new SrcNodeFrontEnd(fBackEndServer, pUri);
	}

	@Override
	public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
		// A null listing is passed through as null. An empty listing returns an immutable empty
		// list, not pListToAppend.
		List<String> vListContent = fCachedSrcContent.listChildrenNames(null, 0);
		if(vListContent==null){
			return null;
		} else if(vListContent.size()==0){
			return Collections.emptyList();
		} else {
		    if(pListToAppend == null){
			    pListToAppend = new ArrayList<>(vListContent.size());
		    }
			StringBuilder vSb = new StringBuilder(fUri.length()+ 128);
			vSb.append(fUri);
			vSb.append('/');
			// The builder is reused: it is cut back to "uri/" after each name, so "a/b" plus "x"
			// gives "a/b/x".
			int vOffsetStartName = vSb.length();
			for(String vName : vListContent){
				vSb.append(vName);
				pListToAppend.add(findNodeByUri(vSb.toString()));
				vSb.setLength(vOffsetStartName);
			}
			return pListToAppend;
		}
	}

	@Override
	public boolean refresh() throws Exception {
		// When the refresh yields nothing, false is returned and the previous cached content is
		// kept.
		ISrcContent vNewContent = SrcFeatureRefresh.refreshContentFromServer(fBackEndServer, fUri, fCachedSrcContent);
		if(vNewContent==null){
			return false;
		}
		fCachedSrcContent = vNewContent;
		return true;
	}

    @Override
    public boolean createAsFile() throws Exception {
        return fCachedSrcContent.createAsFile();
    }

    @Override
    public boolean createAsFolder() throws Exception {
        return fCachedSrcContent.createAsFolder();
    }

    @Override
    public long getContentSize() throws Exception {
        return fCachedSrcContent.getContentSize();
    }

    @Override
    public int getContentStatus() throws Exception {
        return fCachedSrcContent.getContentStatus();
    }

    @Override
    public String getContentType() throws Exception {
        return fCachedSrcContent.getContentType();
    }

    @Override
    public long getLastModif() throws Exception {
        return fCachedSrcContent.getLastModif();
    }

    @Override
    public long getTreeLastModif() throws Exception {
        return fCachedSrcContent.getTreeLastModif();
    }

    @Override
    public List<String> listChildrenNames(List pListToAppend, int pStatusChildren) throws Exception {
        return fCachedSrcContent.listChildrenNames(pListToAppend, pStatusChildren);
    }

    @Override
    public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
        return fCachedSrcContent.newInputStream(pEnsureBuffered);
    }

    @Override
    public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
        return fCachedSrcContent.newOutputStream(pEnsureBuffered);
    }

    @Override
    public boolean removeSrc() throws Exception {
        return fCachedSrcContent.removeSrc();
    }


}
