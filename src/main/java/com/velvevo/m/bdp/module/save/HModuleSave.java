package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;
import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.impl.ItemProblem;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Le module qui gère la création d'un SItem (avec le contenu initial) à partir d'une donnée entrante.
 * 
 */
@SuppressWarnings("deprecation")
public class HModuleSave extends HModule implements IHModuleSave {

	/**
	 * One entry per internal generator module: the module code, whether it is optional, and the
	 * module resolved by wLinkModules (null until linked, or when an optional module is absent).
	 */
	public static class GenItem {
		public String fCdModule = null;
		public boolean fOptional = false;
		public IHModuleGenItem fModule = null;

		@Override
		public boolean equals(Object pObj) {
			// Entries are equal only by module code. An entry whose code is null equals nothing,
			// not even itself, so the duplicate check in xAddModuleGenItem never removes it.
			if (fCdModule != null && pObj instanceof GenItem) {
				if (((GenItem) pObj).fCdModule == null) {
					return false;
				}
				return ((GenItem) pObj).fCdModule.equals(fCdModule);
			}
			return false;
		}
	}

	/** La liste des modules interne à utilisé lors de la création de l'item */
	protected List<GenItem> fGenItemList = null;

	/** Indique si la ressource est inconnu. */
	protected boolean fIsUnkownStream = false;

	public HModuleSave(IObjectType.IObjectTypeInternal pType, String pCdModule) {
		super(pType, pCdModule);
	}

	public IItemType.IItemTypeInternal getItemType() {
		return (IItemType.IItemTypeInternal) fType;
	}

	/**
	 * Crée un item à partir d'un Stream.<br/>
	 * <br/>
	 * Initialise un item puis y injecte le contenu au format attendu (text, dom, etc) et opère la sauvegarde de
	 * l'item.<br/>
	 * 
	 * @param pPreviousItemDef
	 *            L'item précédent dont il peut hériter des instances (optionnel)
	 * @param pUriRes
	 *            la ressource de l'item concernée
	 * @param pStreamHandler
	 *            le contenu de la ressource (peut être null)
	 * @param pClientId
	 * @param pTrans
	 *            la transaction à utiliser (si null, une transaction est ouverte et validée ici)
	 * 
	 * @return Le nouvel item synchronisé et sauvé.
	 */
	@Override
	public IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception {
		// Un nouvel item vide
		IHWorkspace vWsp = pPreviousItemDef.getWorkspace();
		IItem vResult = vWsp.createItem(getItemType(), pPreviousItemDef.getUri());

		// Runs on the incoming handler before any generator module reads it.
		if (fIsUnkownStream) {
			vWsp.hGetContentAccess().tryResolvePathsOnUknownStream(vResult, pUriRes, pStreamHandler);
		}

		// On set sa resource
		xFillItem(vResult, pPreviousItemDef, pUriRes, false, pStreamHandler);

		// A transaction is opened here only when the caller gave none. Commit and rollback below
		// happen only for that transaction; a caller's transaction is left for the caller to
		// finish.
		IHTransaction vTrans = pTrans != null ? pTrans : vWsp.hTransactionOpen();
		try {
			// The content is written before the item is saved. With no handler, null is written.
			vWsp.hGetContentAccess().hWrite(vResult, pUriRes, (pStreamHandler != null ? pStreamHandler.hGetLastInputStream() : null), vTrans);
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
	public boolean isUnknownStream(IItemDef pItem, String pSrcUri) {
		return fIsUnkownStream;
	}

	/**
	 * Crée un item à partir d'un Stream.<br/>
	 * <br/>
	 * Initialise un item puis y injecte le contenu au format attendu (text, dom, etc), sans le sauver.<br/>
	 * 
	 * @param pPreviousItemDef
	 *            L'item précédent dont il peut hériter des instances (optionnel)
	 * @param pUriRes
	 *            la ressource de l'item concernée
	 * @param pStreamHandler
	 *            le contenu de la ressource (peut être null)
	 * 
	 * @return Le nouvel item rempli.
	 */
	@Override
	public IItem hFillItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler) throws Exception {
		// Un nouvel item vide
		IItem vResult = pPreviousItemDef.getWorkspace().createItem(getItemType(), pPreviousItemDef.getUri());

		// On set sa resource

		xFillItem(vResult, pPreviousItemDef, pUriRes, false, pStreamHandler);
		// Nothing is written or saved and no transaction is used.
		return vResult;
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
	public void xFillItem(IItem pItem, IItemDef pPreviousItemDef, String pUriRes, boolean pIsRemoveRes, HStreamHandler pStreamHandler) throws Exception {
		// With no generator declared, the item stays as created.
		if (fGenItemList != null) {
			for (int i = 0; i < fGenItemList.size(); i++) {
				IHModuleGenItem vModule = fGenItemList.get(i).fModule;
				// Un module optionnel absent n'est pas lié
				if (vModule != null) {
					xCallGenItemModule(pItem, vModule, pUriRes, pStreamHandler);
				}
			}
		}
	}

	/**
	 * Modules whose parameter type is 2 receive a parsed Document; all others receive the raw
	 * stream.
	 */
	protected void xCallGenItemModule(IItem pItem, IHModuleGenItem pModule, String pUriRes, HStreamHandler pStreamHandler) throws Exception {
		if (pModule.hGetParametersType() == 2) {
			if (pStreamHandler == null) {
				// Each problem code is added once, even when several modules meet the same missing
				// or broken content.
				if (pItem.getContentProblemByCode("system.nocontent") == null) {
					pItem.addContentError("system.nocontent", ((pUriRes == null) || (pUriRes.length() == 0) ? "Cette ressource XML est vide." : ("La ressource '" + pUriRes + "' est vide.")), null);
				}
			} else {
				Document vDom = pStreamHandler.getDom(pItem.getUri());
				// A null DOM without a load failure adds no problem and does not call the module.
				if (vDom == null) {
					if (pStreamHandler.isLoadXmlFailed()) {
						if (pItem.getContentProblemByCode("system.xmlnotwellformed") == null) {
							pItem.addContentError("system.xmlnotwellformed", ((pUriRes == null) || (pUriRes.length() == 0) ? "Cette ressource n'est pas du XML bien formé." : ("La ressource '" + pUriRes + "' n'est pas du XML bien formé.")), null);
						}
					}
				} else {
					pModule.hFillItem(pItem, vDom);
				}
			}
		} else {
			if (pStreamHandler != null) {
				pModule.hFillItem(pItem, pStreamHandler.hGetCachedInputStream());
			} else {
				// Unlike the DOM case, a stream module is still called when there is no content,
				// with a null stream.
				pModule.hFillItem(pItem, (InputStream) null);
			}
		}
	}

	/**
	 * Crée un item à partir d'un Stream.<br/>
	 * <br/>
	 * Validation et sauvegarde (dans l'état du "CommitPoint de transaction") de l'item.<br/>
	 * <br/>
	 * 
	 * @param pPreviousItemDef
	 *            L'item précédent dont il peut hériter des instances (optionnel)
	 * @param pStreamHandler
	 *            le contenu de la ressource (peut être null)
	 * @param pClientId
	 * @param pTransaction
	 * 
	 * @return Le nouvel item synchronisé et sauvé.
	 */
	@Override
	public IItem hValidateItem(IItemDef pPreviousItemDef, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTransaction) throws Exception {
		// Un nouvel item vide
		IHWorkspace vWsp = pPreviousItemDef.getWorkspace();
		IItem vResult = vWsp.createItem(getItemType(), pPreviousItemDef.getUri());

		// A null resource URI makes the problem messages use the generic wording. No content is
		// written, and the caller's transaction is neither committed nor rolled back here.
		xFillItem(vResult, pPreviousItemDef, null, false, pStreamHandler);
		vWsp.hSaveItem(vResult, pTransaction, pClientId);
		return vResult;

	}

	/**
	 * Ajout d'un module de générateur interne
	 * 
	 * @param pCodeModule
	 */
	public void xAddModuleGenItem(String pCodeModule, boolean pOptional) {
		if (fGenItemList == null) {
			fGenItemList = new ArrayList<GenItem>(3);
		}
		GenItem vNewGenItem = new GenItem();
		vNewGenItem.fCdModule = pCodeModule;
		vNewGenItem.fOptional = pOptional;
		// A code already registered is ignored, so the optional flag from the first registration
		// is kept.
		if (!fGenItemList.contains(vNewGenItem)) {
			fGenItemList.add(vNewGenItem);
		}
	}

	public void xRemoveModuleGenItem(String pCodeModule) {
		if (fGenItemList != null) {
			for (int i = 0; i < fGenItemList.size(); i++) {
				// Only the first entry with this code is removed.
				if (fGenItemList.get(i).fCdModule.equals(pCodeModule)) {
					fGenItemList.remove(i);
					return;
				}
			}
		}
	}

	public void setIsUnkownStream(boolean pIsUnkownStream) {
		fIsUnkownStream = pIsUnkownStream;
	}

	/**
	 * Must run before filling; an unlinked entry keeps fModule null and is skipped. A missing
	 * optional module is not reported. A module of the wrong type is reported even when optional.
	 * A lookup that throws is reported as missing whatever the optional flag.
	 */
	@Override
	public void wLinkModules() {
		if (fGenItemList != null) {
			for (int i = 0; i < fGenItemList.size(); i++) {
				GenItem vGenItem = fGenItemList.get(i);
				try {
					if (vGenItem.fCdModule != null) {
						IHModule vModule = fType.getModule(vGenItem.fCdModule);
						if (vModule == null) {
							if (!vGenItem.fOptional) {
								fType.addCompilProblem(new ItemProblem("Error", "system.modulesave.missingmodule", "Le module de code '" + vGenItem.fCdModule + "' utilisé dans le module '" + hGetCodeModule() + "' n'existe pas.", null));
							}
						} else {
							if (!(vModule instanceof IHModuleGenItem)) {
								fType.addCompilProblem(new ItemProblem("Error", "system.modulesave.wrongmoduletype", "Le module de code '" + vGenItem.fCdModule + "' utilisé dans le module '" + hGetCodeModule() + "' n'est pas du bon type (génération d'item).", null));
							} else {
								vGenItem.fModule = (IHModuleGenItem) vModule;
							}
						}
					}
				} catch (Exception e) {
					fType.addCompilProblem(new ItemProblem("Error", "system.modulesave.missingmodule", "Le module de code '" + vGenItem.fCdModule + "' utilisé dans le module '" + hGetCodeModule() + "' n'existe pas.", null));
				}
			}
		}
	}
}
