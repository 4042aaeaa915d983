package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcNodeRes;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.base.ExpNamedLinkBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.src.search.impl.execexp.PredicateFromSearch;

import eu.velvevo.wsp.item.IWspSrc;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Classe de base pour les expressions de navigation dans les liens.
 */
public abstract class LinkExecExpBase extends ExecutableExpBase{

  /**
   * La fonction d'obtention du chemin à partir duquel seront listées les références.
   */
  protected ISearchFunction fStartPath = ImmutableFunc.EMPTYSTRING;
  /**
   * La fonction d'obtention du nom exacte d'un lien. S'il vaut NULL, le filtre est ignoré.
   */
  protected ISearchFunction fLinkName;
  /**
   * La fonction d'obtention de l'expression régulière d'un lien. S'il vaut NULL, le filtre est ignoré.
   */
  protected ISearchFunction fLinkNamePattern;

  /**
   * Constructeur
   */
  public LinkExecExpBase(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Must run before search(), which evaluates these functions.
   */
  protected void initLink(ExpNamedLinkBase pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception{
    fStartPath = pExp.getPath();
    fLinkName = pExp.getLinkName();
    fLinkNamePattern = pExp.getLinkNamePattern();
  }
      
  /** {@inheritDoc} */
  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception{
    // The predicate is built on top of search(). A row matches when it belongs to the set of
    // linked nodes.
    return new PredicateFromSearch(this, pContext);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }
  
  /** {@inheritDoc} */
  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // The comparator decides both order and duplicates. Subclasses rely on add() returning false
    // for duplicates to stop recursion.
    SortedSet<ISearchResultRow.ISearchResultRowInternal> vListResult = new TreeSet<ISearchResultRow.ISearchResultRowInternal>(ISearchResultRow.COMPARATOR_RESULTROW);
    String vUri = fStartPath.evaluate(pContext).toString();
    ISrcServer vSrcFrom = pContext.getSrcFrom();
    // Rows hold the node itself when the source is a workspace implementation, otherwise only its
    // URI.
    boolean vIsFromWspImpl = vSrcFrom instanceof IWspSrc;
    IHWorkspace vWsp = vSrcFrom.getAspect(WspSrcNodeItem.WORKSPACE_ASPECT_TYPE);
    ISrcNode vStartNode = vWsp.findNodeByUri(vUri);
    // The start node is added before the walk, so a link back to it counts as a duplicate and is
    // not walked again.
    if (isAddStartNode()) {
      ISearchResultRow.ISearchResultRowInternal vResult = vIsFromWspImpl ? 
        new ResultRowSrcNode(vStartNode, pContext)
      : new ResultRow(vUri, pContext);
      vListResult.add(vResult);
    }
    // Only items that are not resources are walked. Any other node, or none, yields at most the
    // start row.
    if (vStartNode instanceof WspSrcNodeItem && (!(vStartNode instanceof WspSrcNodeRes))) {
      this.xAddLinks(vListResult, (WspSrcNodeItem)vStartNode, vIsFromWspImpl, pContext);
    }
    return vListResult.iterator();
  }
  
  /**
   * L'implantation doit retourner true si le noeud de départ doit être ajouté à la liste des résultats.
   */
  protected boolean isAddStartNode() {
    return true;  
  }

  /**
   * Ajoute à <code>pListResult</code> les noeuds liés à <code>pStart</code>.
   */
  protected abstract void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext) throws Exception;

  
  protected boolean isLinkNameMatchable() {
    // Filtering applies as soon as either the exact name or the pattern is set.
    return (fLinkName != ImmutableFunc.NULL || fLinkNamePattern != ImmutableFunc.NULL);
  }
  
  protected boolean isLinkNameMatch(String pLinkName, ISearchContext.ISearchContextInternal pContext) throws Exception{
    // The exact name wins, and the pattern is ignored when both are set.
    if (fLinkName != ImmutableFunc.NULL) {
      return pLinkName.equals(fLinkName.evaluate(pContext));
    } else if (fLinkNamePattern != ImmutableFunc.NULL) {
      // The pattern is evaluated on every call. matches() needs the whole name, so "ref" matches
      // "ref" but not "myref".
      Pattern vRegexp = ObjectConverter.getPattern(fLinkNamePattern.evaluate(pContext));
      return vRegexp.matcher(pLinkName).matches();
    }
    return true;
  }

}
