/*
 * Builds an item whose content spans several resources, each handed to the generator module whose
 * URI pattern selects it. hSaveItem first converts the stored item to multi-resource form, picks a
 * default resource when none is given, fills the new item through xFillItem, then writes the
 * resource and saves the item. xFillItem pairs every registered entry with a Res, starting with
 * the incoming resource, reports missing or empty resources, and passes each module a lazily
 * loaded stream. Entries must come from the pattern overload of xAddModuleGenItem, since xFillItem
 * and isUnknownStream cast every entry to GenItemUriRes.
 */
package com.velvevo.m.bdp.module.save.automultires;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class HModuleSaveAutoMultiRes extends HModuleSave implements IHModuleSave {

	/**
	 * When true and hSaveItem receives a null resource URI, the item is saved to "/<item code>",
	 * with an empty stream if none was given.
	 */
	protected boolean fCreateDefaultFile = true;

	/**
	 * A null pattern binds the entry to the default "" resource, and a null message means that
	 * problem is not reported.
	 */
	public static class GenItemUriRes extends HModuleSave.GenItem {
		public Pattern fUriResPattern = null;
		public String fErrorIfNotExist = null;
		public String fWarningIfNotExist = null;
		public String fErrorIfLength0 = null;
		public String fWarningIfLength0 = null;
		public boolean fIsUnkownStream = false;
	}

	/**
	 * One resource seen during a fill; entries whose pattern matches the same Res share it, so its
	 * stream is read at most once.
	 */
	public static class Res {
		public String fUriRes = null;
		public boolean fDoesNotExist = false;

		/**
		 * Set directly by xFillItem to the caller's stream for the incoming resource; otherwise
		 * loaded on the first getStreamHandler call.
		 */
		private HStreamHandler fStream = null;

		public HStreamHandler getStreamHandler(IItemType pItemType, IItemDef pPreviousItemDef) throws Exception {
			if (fDoesNotExist) {
				return null;
			}
			if (fStream != null) {
				return fStream;
			}

			IHContentAccess vContentAccess = pPreviousItemDef.getWorkspace().hGetContentAccess();
			InputStream vInputStream = vContentAccess.hReadStream(pPreviousItemDef, fUriRes, null, null);
			if (vInputStream != null) {
				fStream = new HStreamHandler(vInputStream);
			} else {
				// Si la res vaut "" et n'est pas lisible, on tente la ressource "/<code de l'item>"
				if (fUriRes.length() == 0) {
					vInputStream = vContentAccess.hReadStream(pPreviousItemDef, "/".concat(pPreviousItemDef.hGetCode()), null, null);
				}
				if (vInputStream != null) {
					fStream = new HStreamHandler(vInputStream);
				} else {
					// Remembered as missing so later calls return null without reading the content
					// again.
					fDoesNotExist = true;
				}
			}
			return fStream;
		}
	}

	public HModuleSaveAutoMultiRes(IObjectType.IObjectTypeInternal pType, String pCdModule) {
		super(pType, pCdModule);
	}

	@Override
	public IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception {
		IHWorkspace vWsp = pPreviousItemDef.getWorkspace();
		IHContentAccess vContentAccess = vWsp.hGetContentAccess();
		IItem vResult = vWsp.createItem(getItemType(), pPreviousItemDef.getUri());
		// Commit and rollback below run only on a transaction opened here; a caller-supplied one
		// is left for the caller to finish.
		IHTransaction vTrans = pTrans != null ? pTrans : vWsp.hTransactionOpen();
		try {
			// S'il n'est pas déjà en multi res, on effectue la bascule
			vContentAccess.hTransformItem2MultiRes(pPreviousItemDef, vTrans, pPreviousItemDef.hGetCode());
			// With item code "doc" this gives "/doc", which xFillItem then folds back to the
			// default "" resource, so entries without a pattern receive the empty stream.
			if (fCreateDefaultFile && (pUriRes == null)) {
				pUriRes = "/".concat(pPreviousItemDef.hGetCode());
				if (pStreamHandler == null) {
					pStreamHandler = new HStreamHandler(StreamUtils.EMPTY_INPUTSTREAM);
				}
			}
			xFillItem(vResult, pPreviousItemDef, pUriRes, false, pStreamHandler);
			vContentAccess.hWrite(vResult, pUriRes, (pStreamHandler != null ? pStreamHandler.hGetLastInputStream() : null), vTrans);
			vWsp.hSaveItem(vResult, vTrans, pClientId);
			if (pTrans == null) {
				vWsp.hTransactionCommit(vTrans);
			}
			return vResult;
		} catch (Exception e) {
			if (pTrans == null) {
				vWsp.hTransactionRollback(vTrans);
			}
			throw e;
		} catch (Throwable e) {
			if (pTrans == null) {
				vWsp.hTransactionRollback(vTrans);
			}
			throw LogMgr.newException(LogMgr.getMessage(e));
		}
	}

	@Override
	public boolean isUnknownStream(IItemDef pItem, String pUriRes) {
		// Every entry must be a GenItemUriRes, so entries must be added through the overload
		// taking a pattern. Returns true as soon as an entry flagged as unknown stream matches; a
		// null URI never matches.
		if (pUriRes == null) {
			return false;
		}
		for (int i = 0; i < fGenItemList.size(); i++) {
			GenItemUriRes vGenItem = (GenItemUriRes) fGenItemList.get(i);
			if (vGenItem.fIsUnkownStream && (vGenItem.fUriResPattern != null) && vGenItem.fUriResPattern.matcher(pUriRes).matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ajout d'un module de générateur interne
	 * 
	 * @param pCodeModule
	 */
	public void xAddModuleGenItem(String pCodeModule, String pUriResRegExp, String pErrorIfLength0, String pWarningIfLength0, String pErrorIfNotExist, String pWarningIfNotExist, boolean pUnknownStream) {
		if (fGenItemList == null) {
			fGenItemList = new ArrayList<GenItem>(3);
		}
		GenItemUriRes vNewGenItem = new GenItemUriRes();
		vNewGenItem.fCdModule = pCodeModule;
		// A null or empty expression leaves the pattern null, binding the entry to the default
		// resource; an invalid expression makes Pattern.compile throw.
		vNewGenItem.fUriResPattern = ((pUriResRegExp != null) && (pUriResRegExp.length() > 0)) ? Pattern.compile(pUriResRegExp) : null;
		vNewGenItem.fErrorIfLength0 = pErrorIfLength0;
		vNewGenItem.fWarningIfLength0 = pWarningIfLength0;
		vNewGenItem.fErrorIfNotExist = pErrorIfNotExist;
		vNewGenItem.fWarningIfNotExist = pWarningIfNotExist;
		vNewGenItem.fIsUnkownStream = pUnknownStream;
		// Unlike the base overload there is no duplicate check, so one module code may be added
		// several times with different patterns.
		fGenItemList.add(vNewGenItem);
	}

	/**
	 * (re-)remplis l'ensemble des ressources d'un item (via les différents HModuleGenItem)
	 * 
	 * @param pItem
	 * @param pPreviousItemDef
	 * @param pUriRes
	 * @param pIsRemoveRes
	 * @param pStreamHandler
	 * @throws Exception
	 */
	@Override
	public void xFillItem(IItem pItem, IItemDef pPreviousItemDef, String pUriRes, boolean pIsRemoveRes, HStreamHandler pStreamHandler) throws Exception {
		IHContentAccess vContentAccess = pItem.getWorkspace().hGetContentAccess();
		if (fGenItemList != null) {
			List vListRes = new ArrayList();
			Res vCurrRes = new Res();
			// Normalise "/<item code>" to "": with code "Doc", "/doc" has length 4, 4 - 1 = 3
			// matches the code length and the case-insensitive region from index 1 matches, so it
			// becomes ""; "/docs" fails the length test.
			vCurrRes.fUriRes = (pUriRes == null ? "" : pUriRes);
			if ((pUriRes != null) && ((pUriRes.length() - 1) == pItem.hGetCode().length()) && pUriRes.regionMatches(true, 1, pItem.hGetCode(), 0, pItem.hGetCode().length())) {
				vCurrRes.fUriRes = "";
			}

			// A removed resource is marked missing, so entries matching it only report
			// missing-file problems and their modules are not called.
			if (pIsRemoveRes) {
				vCurrRes.fDoesNotExist = true;
			} else {
				vCurrRes.fStream = pStreamHandler;
				if (vCurrRes.fStream == null) {
					if (vCurrRes.fUriRes.length() == 0) {
						// on a "" en ressource donc on cherche à lire la res par défaut
						IHResourceDef vResDef = vContentAccess.hGetResourceDef(pPreviousItemDef, null, null, null);
						// A default resource that is not a folder is assumed to exist; only the
						// folder case checks "/<item code>".
						if (vResDef.hIsFolder()) { // l'item est un dossier : on tente la ressource "/<code de l'item>"
							vResDef = vContentAccess.hGetResourceDef(pPreviousItemDef, "/".concat(pPreviousItemDef.hGetCode()), null, null);
							vCurrRes.fDoesNotExist = (vResDef == null);
						}
					}
				}
			}
			vListRes.add(vCurrRes);
			// Listed once per fill, and only when some pattern entry finds no prepared Res.
			List vListUriRes = null;
			for (int i = 0; i < fGenItemList.size(); i++) {
				GenItemUriRes vGenItem = (GenItemUriRes) fGenItemList.get(i);
				IHResourceDef vResDef = null;
				vCurrRes = null;
				// The first matching Res in list order wins, so the incoming resource takes
				// precedence over resources listed from storage.
				if (vGenItem.fUriResPattern != null) {
					for (int j = 0; j < vListRes.size(); j++) {
						Res vRes = (Res) vListRes.get(j);
						if (vGenItem.fUriResPattern.matcher(vRes.fUriRes).matches()) {
							vCurrRes = vRes;
							break;
						}
					}
				} else { // uriRes==""
					for (int j = 0; j < vListRes.size(); j++) {
						Res vRes = (Res) vListRes.get(j);
						if (vRes.fUriRes.length() == 0) {
							vCurrRes = vRes;
							break;
						}
					}
				}
				if (vCurrRes == null) {
					// aucune ressource déjà préparée ne correspond à ce module
					vCurrRes = new Res();
					if (vGenItem.fUriResPattern != null) { // on setupe la ressource suivante attendue par le regEx
						if (vListUriRes == null) {
							vListUriRes = new ArrayList<String>();
							if (pPreviousItemDef.getUri() != IItemDef.URI_NULL) {
								vContentAccess.hListUriRes(vListUriRes, pPreviousItemDef, null, false, null);
							}
						}
						// When no stored URI matches, this Res is not added to vListRes and stays
						// missing.
						vCurrRes.fDoesNotExist = true; // inexistante tant qu'aucune ressource ne correspond au regEx
						for (int j = 0; j < vListUriRes.size(); j++) {
							String vUriRes = (String) vListUriRes.get(j);
							if (vGenItem.fUriResPattern.matcher(vUriRes).matches()) {
								vCurrRes.fUriRes = vUriRes;
								vCurrRes.fDoesNotExist = false;
								vListRes.add(vCurrRes);
								break;
							}
						}
					} else {
						// The default Res is added even when missing so later entries without a
						// pattern reuse it; vResDef is kept for the length check below.
						vCurrRes.fUriRes = "";
						// on lit la ressource par défaut ou la ressource "/<code de l'item>"
						vResDef = vContentAccess.hGetResourceDef(pPreviousItemDef, null, null, null);
						if (vResDef.hIsFolder()) { // l'item est un dossier : on tente la ressource "/<code de l'item>"
							vResDef = vContentAccess.hGetResourceDef(pPreviousItemDef, "/".concat(pPreviousItemDef.hGetCode()), null, null);
							vCurrRes.fDoesNotExist = (vResDef == null);
						}
						vListRes.add(vCurrRes);
					}
				}

				// Error and warning can both be added under the same problem code.
				if (vCurrRes.fDoesNotExist) {
					if (vGenItem.fErrorIfNotExist != null) {
						pItem.addContentError("system.missingfile", vGenItem.fErrorIfNotExist, null);
					}
					if (vGenItem.fWarningIfNotExist != null) {
						pItem.addContentWarning("system.missingfile", vGenItem.fWarningIfNotExist, null);
					}
				} else {
					boolean vIsLen0;
					// Emptiness is checked only when an empty-resource message is configured.
					if ((vGenItem.fErrorIfLength0 != null) || (vGenItem.fWarningIfLength0 != null)) {
						vIsLen0 = true;
						if (vCurrRes.fStream != null) {
							InputStream vStr = vCurrRes.fStream.hGetCachedInputStream();
							// One byte read is enough: read() returns -1 only when the cached
							// stream holds no byte at all.
							if (vStr.read() >= 0) {
								vIsLen0 = false;
							}
							vStr.close();
						} else {
							// A resource definition fetched above for this entry is reused;
							// otherwise it is looked up by URI, with the same folder fallback to
							// "/<item code>".
							if (vResDef == null) {
								vResDef = vContentAccess.hGetResourceDef(pPreviousItemDef, vCurrRes.fUriRes, null, null);
								if (vResDef.hIsFolder()) { // cas spécial où l'on demande "" : on tente la ressource "/<code de l'item>"
									vResDef = vContentAccess.hGetResourceDef(pPreviousItemDef, "/".concat(pPreviousItemDef.hGetCode()), null, null);
								}
							}
							// A definition still null after the fallback counts as empty.
							if ((vResDef != null) && (vResDef.hGetLength() > 0)) {
								vIsLen0 = false;
							}
						}
						if (vIsLen0) {
							if (vGenItem.fErrorIfLength0 != null) {
								pItem.addContentError("system.emptyfile", vGenItem.fErrorIfLength0, null);
							}
							if (vGenItem.fWarningIfLength0 != null) {
								pItem.addContentWarning("system.emptyfile", vGenItem.fWarningIfLength0, null);
							}
						}
					}
					// The reference test limits path resolution to the Res that carries the
					// caller's own stream.
					if ((pStreamHandler != null) && vGenItem.fIsUnkownStream && (vCurrRes.fStream == pStreamHandler)) {
						vContentAccess.tryResolvePathsOnUknownStream(pItem, pUriRes, pStreamHandler);
					}
					if (vGenItem.fModule != null) {
						// Optional modules absent at link time keep fModule null and are skipped;
						// a resource that cannot be read yields a null handler, which
						// xCallGenItemModule reports as empty content for DOM modules.
						xCallGenItemModule(pItem, vGenItem.fModule, vCurrRes.fUriRes, vCurrRes.getStreamHandler(getItemType(), pPreviousItemDef));
					}
				}
			}
		}
	}

	public boolean isCreateDefaultFile() {
		return fCreateDefaultFile;
	}

	/**
	 * When false, hSaveItem keeps a null resource URI, which xFillItem treats as the default ""
	 * resource.
	 */
	public void setCreateDefaultFile(boolean pCreateDefaultFile) {
		fCreateDefaultFile = pCreateDefaultFile;
	}

}
