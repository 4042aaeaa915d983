package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Dialog service that lists, synchronizes, creates, updates, answers and deletes comment threads
 * stored as XML comments inside workspace sources, recording each change in a shared
 * CommentActionsStack.
 */
public class SvcCommentDialog extends SvcDialogBase {
	
	/** List all the comments recursively of the stream of the srcNode found by getParamRefUris()
	 *  return : fComments : whole list of comments <ref_uri, <comment>> ***/
	public static final String CDACTION_LIST = "List";
	
	/**	List all the INCOMING comments recursively since the last time stamp provided as param for the srcNode(s) found by getParamRefUris()
	 *  return : fComments : list of incoming comments <ref_uri, <comment>> ***/
	public static final String CDACTION_SYNC = "Sync";
	
	/** Create a new comment on the node specified by fOripath
	 *  return : fComments : list of incoming comments <ref_uri, <comment>> ***/
	public static final String CDACTION_CREATE = "Create";
	
	/** Update an existing comment on the node specified by fOripath at the relative comment order of fOripath
	 * 	return : fComments : list of incoming comments <ref_uri, <comment>> ***/
	public static final String CDACTION_UPDATE = "Update";
	
	/** Respond to an existing comment on the node specified by fOripath at the bottom of the conversation of the specified comment
	 * 	return : fComments : list of incoming comments <ref_uri, <comment>> ***/
	public static final String CDACTION_RESPOND = "Respond";
	
	/**
	 * Only resolves the source nodes; no comments are listed.
	 */
	public static final String CDACTION_CHECK = "Check";
	
	/** Delete an existing comment on the node specified by fOripath at the relative comment order of fOripath
	 * 	return : fComments : list of incoming comments <ref_uri, <comment>> ***/
	public static final String CDACTION_DELETE = "Delete";
	
	public static String sParamsInit = "SvcCommentReader";
	public static String sDialogResult = "SvcCommentSender";
	
	/** List of refUri source asked by the client */
	protected List<String> fParamRefUris = null;
	/** text to add or modify to a comment (when creating or updating) */
	protected String fParamText = null;
	/** OriPath string in order to find the actual node to add or update a comment */
	protected String fParamOriPath = null;
	
	/** time stamp given by the client */
	protected long fParamTimeStamp; 
	/** time stamp generated at the end of the dialog */
	protected long fEndDialogTimeStamp;
	
	protected OriPath fOripath = null;
	/** wrapper of the OriPath to open for a specificOriPath */
	protected OriPathWrapper fOripathWrapper = null;
	/** Workspace reference */
	protected IHWorkspace fWorkspace = null;
	/** Combined source nodes according to fWorkspace and fParamRefUris */
	protected List<ISrcNode> fSrcNodes = null;
	
	/** reference stack to base refered to on the whole workspace treatment */
	protected CommentActionsStack fLastActionsTable = null;
	
	/** Comment threads listed on an OriPath or on the Source nodes */
	protected Map<String,List<CommentThread>> fComments = null;
	
	/** log message for any encountered error */
	protected ILogMsg fError = null;
	
	/** Set to false when the time stamp of the client is out of date and the request is not applied.
	 *  Stays true when an error is only reported in fError.
	 */
	protected boolean fSuccessfullRequest;
	
	/**
	 * The given stack is shared state and also serves as the lock for all comment actions.
	 */
	public SvcCommentDialog(IService svc, CommentActionsStack pCommentActionsStack) {
		super(svc);
		fLastActionsTable = pCommentActionsStack;
	}
	
	/**
	 * Every comment action runs while holding the lock on the shared actions stack, so refreshing
	 * it from sources, checking the client time stamp, writing the file and recording the action
	 * happen as one step for all dialogs that share the stack.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	protected IDialog xExecuteDialog() throws Exception {
		// Reset on each execution; only a stale client time stamp sets it to false.
		fSuccessfullRequest = true;
		
	
		try {
			// A workspace lookup failure only sets fError; the requested action is still
			// dispatched.
			fWorkspace = ((SvcWspBase)fService).getRepository(this).getWsp(getParam(), true);
		}
		catch (Exception e1) {
			LogMgr.addMessage(e1, "Fail to get workspace : "+getParam());
			fError = LogMgr.getMessage(e1);
		}
		
		// For workspaces that are not id-aware, the stack is given the workspace code.
		if(fWorkspace != null && !fWorkspace.getWspDefinition().isIdAware())
			fLastActionsTable.setCdWsp(fWorkspace.getWspDefinition().getWspCode());
		
		IDialog vResult = this;
		String vCdAction = getCdAction();
		
		// Synchronize action on the last action table (for concurrency problem)
		synchronized (fLastActionsTable) {
		
			if(CDACTION_LIST.equals(vCdAction))
			{
				findSrcs();
				if(fSrcNodes != null)
				{
					listComments(fSrcNodes);
					fLastActionsTable.updateTableFromSrc(fSrcNodes);
				}
			}
			else if(CDACTION_CREATE.equals(vCdAction))
			{
				try {
					initOripathWrapper();
					addParamRefUri(fOripath.getRefUri());
					
					findSrcs();
					
					// The stack must be refreshed from the sources before trackOripathEvolutions,
					// or the time stamp check would compare against stale entries.
					fLastActionsTable.updateTableFromSrc(fSrcNodes);
	
					// The change is applied only if the client's time stamp is still valid for
					// this oripath; otherwise the client gets the full comment list and
					// fSuccessfullRequest is set to false.
					if(fLastActionsTable.trackOripathEvolutions(fParamTimeStamp, fOripath))
					{
						CommentThread vCommentThread = new CommentThread(fOripath.getRelativePathAsString());
						// The comment date is the current time in milliseconds, written as a
						// string.
						vCommentThread.add(new ScComment(getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), fParamText));
						fOripathWrapper.insertComment(vCommentThread.toXml());
						// Write DOM to File
						writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0));
	
						fLastActionsTable.addCommentAction(fSrcNodes.get(0),new CommentAction(1, fOripath, System.currentTimeMillis(),vCommentThread));
						listNewComments(fSrcNodes);
					}
					else
					{
						listComments(fSrcNodes);
						fSuccessfullRequest = false;
					}
				}
				catch (Exception e) {
					LogMgr.addMessage(e, "Fail to create comment "+fParamText+" at path "+fOripath);
					fError = LogMgr.getMessage(e);
				}
			}
			else if(CDACTION_UPDATE.equals(vCdAction))
			{
				try
				{
					initOripathWrapper();
					addParamRefUri(fOripath.getRefUri());
					
					findSrcs();
					
					fLastActionsTable.updateTableFromSrc(fSrcNodes);
	
					if(fLastActionsTable.trackOripathEvolutions(fParamTimeStamp,fOripath))
					{
	
						CommentThread vThread;
						// Without a relative comment order the whole thread is replaced by a new
						// thread holding only this text.
						if(fOripath.getRelativeCommentOrder() == OriPath.sNO_RELATIVE_COMMENT_ORDER)
						{
							ScComment vComment = new ScComment(getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), fParamText);
							vThread = new CommentThread(fOripath.getRelativePathAsString());
							vThread.add(vComment);
	
							fOripathWrapper.updateComment(vThread.toXml());
						}
						else
						{
							List<CommentThread> vThreads = new ArrayList<CommentThread>();
							vThreads = recursiveCommentsSearch(fOripathWrapper.getComment(), vThreads, fOripath.getRelativePathAsString());
							// Exactly one Scenari comment thread must match the relative path;
							// zero means the target is a plain XML comment.
							if(vThreads.size()!=1)
								throw new Exception ("This originpath doesn't point a SCENARI comment but a standard XML comment. Unable to update");
							vThread = vThreads.get(0);
							// An order past the end of the thread appends the text instead of
							// replacing a comment; for example, order 5 on a 3-comment thread adds
							// a fourth comment.
							if(vThread.size() > fOripath.getRelativeCommentOrder())
							{
								vThread.set(fOripath.getRelativeCommentOrder(), new ScComment(getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), fParamText));
								
								fOripathWrapper.updateComment(vThread.toXml());
							}
							else
							{
								vThread.add(new ScComment(getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), fParamText));

								fOripathWrapper.updateComment(vThread.toXml());
							}
						}
	
						writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0));
	
						fLastActionsTable.addCommentAction(fSrcNodes.get(0),new CommentAction(3, fOripath, System.currentTimeMillis(),vThread));
	
						listNewComments(fSrcNodes);
					}
					else
					{
						listComments(fSrcNodes);
						fSuccessfullRequest = false;
					}
				}
				catch (Exception e) {
					LogMgr.addMessage(e, "Fail to update comment");
					fError = LogMgr.getMessage(e);
				}
			}
			else if(CDACTION_RESPOND.equals(vCdAction))
			{
				try
				{
					initOripathWrapper();
					addParamRefUri(fOripath.getRefUri());
					
					findSrcs();
	
					fLastActionsTable.updateTableFromSrc(fSrcNodes);
	
					if(fLastActionsTable.trackOripathEvolutions(fParamTimeStamp, fOripath))
					{
	
						List<CommentThread> vThreads = new ArrayList<CommentThread>();
						vThreads = recursiveCommentsSearch(fOripathWrapper.getComment(), vThreads, fOripath.getRelativePathAsString());
	
						if(vThreads.size()!=1)
							throw new Exception ("This originpath doesn't point a SCENARI comment but a standard XML comment. Unable to respond");
						
						CommentThread vThread = vThreads.get(0);
						vThread.add(new ScComment(getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), fParamText));
														
						fOripathWrapper.updateComment(vThread.toXml());
						// Write DOM to File
						writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0));
	
						// A reply is recorded as code 1 at the order it was added at, the end of
						// the thread; since it carries a relative order, clients see the thread as
						// updated.
						fOripath.setRelativeCommentOrder(vThread.size() - 1);
						fLastActionsTable.addCommentAction(fSrcNodes.get(0),new CommentAction(1, fOripath, System.currentTimeMillis(),vThread));
						listNewComments(fSrcNodes);
					}
					else
					{
						listComments(fSrcNodes);
						fSuccessfullRequest = false;
					}
				}
				catch (Exception e) {
					LogMgr.addMessage(e, "Fail to respond to the comment");
					fError = LogMgr.getMessage(e);
				}
			}
			else if(CDACTION_CHECK.equals(vCdAction))
			{
				findSrcs();
			}
	
			else if(CDACTION_DELETE.equals(vCdAction))
			{
				try
				{
					initOripathWrapper();
					addParamRefUri(fOripath.getRefUri());
					findSrcs();
					
					fLastActionsTable.updateTableFromSrc(fSrcNodes);
	
					if(fLastActionsTable.trackOripathEvolutions(fParamTimeStamp, fOripath))
					{
						List<CommentThread> vThreads = new ArrayList<CommentThread>();
						vThreads = recursiveCommentsSearch(fOripathWrapper.getComment(), vThreads, fOripath.getRelativePathAsString());
	
						CommentThread vThread = vThreads.get(0);
					
						if(fOripath.getRelativeCommentOrder() == OriPath.sNO_RELATIVE_COMMENT_ORDER)
						{
							fOripathWrapper.removeNode();
							writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0));
							
							fLastActionsTable.addCommentAction(fSrcNodes.get(0),new CommentAction(2, fOripath, System.currentTimeMillis(), vThread));
							
							listNewComments(fSrcNodes);
						}
						// If a relative comment order is given and exactly one thread holds the searched comment
						else if(vThreads.size() == 1 && vThreads.get(0).size() > fOripath.getRelativeCommentOrder()){
														
							// If the thread contains the comment at the specified relativePath
							// Check if thread contains only one comment : delete everything
							if(vThreads.get(0).size()==1)
							{
								// Resetting the relative order before recording the action makes
								// listNewComments report the thread as removed instead of updated,
								// because the action keeps this same OriPath object.
								fOripath.setRelativeCommentOrder(OriPath.sNO_RELATIVE_COMMENT_ORDER);
								fOripathWrapper.removeNode();
								writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0));
								fLastActionsTable.addCommentAction(fSrcNodes.get(0),new CommentAction(2, fOripath, System.currentTimeMillis(), vThread));
								listNewComments(fSrcNodes);
							}
							// Otherwise remove only this comment from the thread
							else
							{
								vThreads.get(0).remove(fOripath.getRelativeCommentOrder());
								
								fOripathWrapper.updateComment(vThreads.get(0).toXml());
								
								writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0));
								
								fLastActionsTable.addCommentAction(fSrcNodes.get(0),new CommentAction(2, fOripath, System.currentTimeMillis(), vThread));
	
								listNewComments(fSrcNodes);
							}
						} 
						else
						{	
							// A matched thread with no comments at all is removed as a whole node.
							if(vThreads.get(0).size()==0)
							{
								fOripathWrapper.removeNode();
								// Same as above: the order must be reset before the CommentAction
								// is built so the client sees a removal.
								fOripath.setRelativeCommentOrder(OriPath.sNO_RELATIVE_COMMENT_ORDER);
								writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0));
							
								fLastActionsTable.addCommentAction(fSrcNodes.get(0),new CommentAction(2, fOripath, System.currentTimeMillis(), vThread));
								listNewComments(fSrcNodes);
							}
							else
								throw new Exception("Unable to find a comment to delete. Check comment formating or number of comments in the thread");
							
						}
					}
					else
					{
						fSuccessfullRequest = false;
						listComments(fSrcNodes);
					}
				}
				catch (Exception e) {
					LogMgr.addMessage(e, "Fail to delete comment");
					fError = LogMgr.getMessage(e);
				}
			}
			else if(CDACTION_SYNC.equals(vCdAction))
			{
				findSrcs();
				if(fSrcNodes != null)
				{
					boolean vSucess= true;
					fLastActionsTable.updateTableFromSrc(fSrcNodes);
					// One stale source is enough: the loop stops there and the whole answer falls back
					// to the full list.
					for(ISrcNode vSrcNode : fSrcNodes)
					{
						String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
						vSucess = fLastActionsTable.checkTimeStamp(fParamTimeStamp, vRefUri);
						if(!vSucess)
							break;
					}
					if(fSrcNodes != null && vSucess)
					listNewComments(fSrcNodes);
					else
					{
						fSuccessfullRequest = false;
						listComments(fSrcNodes);
					}
				}
			}
			else
				vResult = super.xExecuteDialog();
		}
	
		// The wrapper is dropped after each call. The end time stamp is taken after every action
		// of this call has been recorded.
		fOripathWrapper = null;
		fEndDialogTimeStamp = System.currentTimeMillis();
		return vResult;

	}
	
	/** precondition : fLastActionTable have been updated before calling this method
	 *  return a list of new comments since the last timeStamp
	 *  for each new comments, they have a fStatus field that indicates if it is an updated, added, removed, comment
	 * @param pSrcNodes
	 */
	protected void listNewComments(List<ISrcNode> pSrcNodes) {
		
		fComments = new HashMap<String,List<CommentThread>>();
		
		for(ISrcNode vSrcNode : pSrcNodes)
		{
			try
			{
				String vLocalRefUri = CommentActionsStack.getLocalRefUri(vSrcNode, fWorkspace.getWspDefinition().getWspCode());
				
				List<CommentAction> vCommentActions = fLastActionsTable.getCommentActionSinceTimeStamp(vLocalRefUri,fParamTimeStamp);
				
				String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
				
				for(CommentAction vCommentAction : vCommentActions)
				{
					// Set the thread status according to the action kind (1: create, 2: delete, 3: update)
					switch(vCommentAction.fAction)
					{
					case 1:
						if(vCommentAction.getOripath().getRelativeCommentOrder() != OriPath.sNO_RELATIVE_COMMENT_ORDER)
							vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
						else
							vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_ADD);
						break;
					case 2:
						if(vCommentAction.getOripath().getRelativeCommentOrder() != OriPath.sNO_RELATIVE_COMMENT_ORDER)
							vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
						else
							vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_REMOVE);
						break;
					case 3:
						vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
						break;
					default:
						vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_LIST);
						break;
					}
				
				// Threads are keyed by the node's refUri, while actions are looked up by the
				// workspace-local refUri.
				if(!fComments.containsKey(vRefUri))
					fComments.put(vRefUri,new ArrayList<CommentThread>());
				fComments.get(vRefUri).add(vCommentAction.getCommentThread());
				}
			}
			catch (Exception e)
			{
				LogMgr.addMessage(e, "Fail to find refUri : "+vSrcNode.getSrcUri());
				fError = LogMgr.getMessage(e);
			}
		}
	}
	
	/** list all the comments contains in the source nodes and store them into fComments with refUri as key
	 * @param pSrcNodes
	 */
	protected void listComments(List<ISrcNode> pSrcNodes) {
		
		fComments = new HashMap<String,List<CommentThread>>();
				
		for(ISrcNode vSrcNode : pSrcNodes)
		{
			try
			{
				String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
			
				Document vDoc = SrcFeatureCachedObjects.getDom(vSrcNode, true);
				List<CommentThread> vDocCommentThreads = new ArrayList<CommentThread>();
				// A document without children adds no entry for its refUri.
				if (vDoc.hasChildNodes())
				{
					NodeList vRootNodes = vDoc.getChildNodes();
					for(int i=0 ; i < vRootNodes.getLength() ; i++)
						recursiveCommentsSearch(vRootNodes.item(i), vDocCommentThreads, String.valueOf(i));
					
					fComments.put(vRefUri, vDocCommentThreads);
				}
			} 
			catch (Exception e) {
				LogMgr.addMessage(e, "Fail to find refUri : "+vSrcNode.getSrcUri());
				fError = LogMgr.getMessage(e);
			}
		}
	}

	/** Find all the srcNodes corresponding to the refUri stored in paramRefUris field
	 */
	protected void findSrcs() throws Exception {
		// Without a workspace fSrcNodes is left unchanged and only fError is set.
		if (fWorkspace == null) {
			this.fError = new LogMsg("Workspace '" + getParam()+"' unknown.");
			return;
		}
		if (fParamRefUris != null)
		{
			try {
				// Nodes are resolved from the workspace root, in the order of fParamRefUris.
				ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
				fSrcNodes = new ArrayList<ISrcNode>(fParamRefUris.size());
				for (String vRefUri : fParamRefUris)
				{
					fSrcNodes.add(SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri));
				}
			}
			catch(Exception e)
			{
				LogMgr.addMessage(e,"Fail to get srcNode for refUris : "+Arrays.toString(fParamRefUris.toArray()));
				fError = LogMgr.getMessage(e);
				return;
			}	
		}
	}

	/** For a given node check if the node is a comment if node is a comment -> cast it as a comment thread and 
	 *  add it to the list of comment nodes ( original parameter)
	 *  then do the same process on each child of the given node
	 * @param pCurrentNode
	 * @param pCurrentCommentList
	 * @param pOriPath
	 * @return the comment list completed with the comment threads found
	 */
	protected List<CommentThread> recursiveCommentsSearch(Node pCurrentNode, List<CommentThread> pCurrentCommentList,String pOriPath)
	{
		// Each child extends the path with its index, starting from "0" for the root, so "0/2/1"
		// is the second child of the third child of the root. Comments that do not parse into a
		// thread are skipped, and a parse failure is logged without stopping the traversal.
		if(pCurrentNode.getNodeType() == Node.COMMENT_NODE)
		{
			SAXParserFactory vSaxFactory = SAXParserFactory.newInstance();
			vSaxFactory.setNamespaceAware(true);
			try {
				CommentSaxHandler vHandler = new CommentSaxHandler();
				InputSource vInput = new InputSource(new StringReader(pCurrentNode.getNodeValue()));
				XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true, false);
				vXmlReader.setContentHandler(vHandler);
				vXmlReader.parse(vInput);
				CommentThread vThread = vHandler.getCommentThread();
				if(vThread!=null)
				{
					vThread.setOriPath(pOriPath);
					pCurrentCommentList.add(vThread);
				}
			} catch (Exception e) {
				LogMgr.publishException(e, "Fail to parse comment node");
			}
		}
		
		NodeList vCurrentNodeChildren = pCurrentNode.getChildNodes();
		for(int i=0 ; i < vCurrentNodeChildren.getLength() ; i++)
		{
			pCurrentCommentList = recursiveCommentsSearch(vCurrentNodeChildren.item(i),pCurrentCommentList,pOriPath+"/"+i);
		}
		return pCurrentCommentList;
	}
	
	protected void writeDom(Document pDom, ISrcContent pSrcContent) throws Exception {
		// No indentation and preserved spaces, so rewriting the file keeps the existing text
		// content and comment bodies as they were.
		OutputFormat vOutputFormat = new OutputFormat("xml","UTF-8",false);
		vOutputFormat.setPreserveSpace(true);
		OutputStream vOutput = pSrcContent.newOutputStream(false);
		try {
			XMLSerializer vXMLSerializer = new XMLSerializer (vOutput,vOutputFormat);
			DOMSerializer vDomSerializer = vXMLSerializer.asDOMSerializer();
			vXMLSerializer.setNamespaces(true);
			vDomSerializer.serialize(pDom);
		}
		finally {
			// The stream is closed even when serialization fails.
			vOutput.close();
		}
	}

	/**
	 * Without an oripath parameter nothing is built and false is returned.
	 */
	protected boolean initOripathWrapper() throws Exception
	{
		if(fParamOriPath!=null)
		{
			fOripath = new OriPath(fParamOriPath);
			fOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
			return true;
		}
		return false;
	}

	@Override
	protected String getDefaultCdAction() {
		return CDACTION_LIST;
	}


	public List<String> getParamRefUris() {
		return fParamRefUris;
	}

	public void setParamRefUris(List<String> pRefUris) {
		fParamRefUris = pRefUris;
	}
	
	public void addParamRefUri(String pRefUri){
		if(fParamRefUris == null)
			fParamRefUris = new ArrayList<String>();
		fParamRefUris.add(pRefUri);
	}

	@Override
	public Object getParamsInitializer(IExecFrame frame) {
		return sParamsInit;
	}
	
	@Override
	public Object getDialogResult(IExecFrame frame) {
		return sDialogResult;
	}
	public Map<String, List<CommentThread>> getComments() {
		return fComments;
	}

	public void setParamText(String pParamText) {
		if(pParamText != null)
		fParamText = pParamText.replace("\r\n", "\n").replace('\r', '\n');
	}

	public void setParamOriPath(String pString) {
		fParamOriPath = pString;
	}

	public List<ISrcNode> getSrcNodes() {
		return fSrcNodes;
	}

	public ILogMsg getError() {
		return fError;
	}

	public void setError(ILogMsg pError) {
		fError = pError;
	}

	public long getParamTimeStamp() {
		return fParamTimeStamp;
	}

	public void setParamTimeStamp(long pParamTimeStamp) {
		fParamTimeStamp = pParamTimeStamp;
	}
	public boolean getSucessfullRequest() {
		return fSuccessfullRequest;
	}
	public long getEndDialogTimeStamp() {
		return fEndDialogTimeStamp;
	}

}
