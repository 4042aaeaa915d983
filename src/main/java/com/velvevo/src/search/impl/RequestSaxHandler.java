/*
 * Builds a RequestEditable from SAX events. The select element sets result type, maximum and start
 * offset, and each column element adds a named column function. Elements met inside where become
 * the request's main expression. fInWhere is set on the where start tag and cleared on its end
 * tag, so which branch an element takes depends on that order of calls.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.func.DataFunc;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import org.xml.sax.Attributes;

/**
 * SAX Handler qui crée une {@link RequestEditable} à partir d'un flux XML
 * 
 */
public class RequestSaxHandler extends SaxHandlerExpBase {
	protected RequestEditable fRequest = new RequestEditable();
	/**
	 * True only between the where start and end tags; it decides whether an unknown element feeds
	 * the main expression or is ignored.
	 */
	protected boolean fInWhere = false;

	public RequestEditable getRequest() {
		return fRequest;
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if (pLocalName == "request") { // Ok to check with == because localName and qName must always be interned string in SAX

		} else if (pLocalName == "select") {
			// Each select attribute is optional. valueOf throws IllegalArgumentException for an
			// unknown type name, and parseInt throws NumberFormatException for non-numeric text.
			String vType = pAttributes.getValue("resultType");
			if (vType != null)
				fRequest.setResultType(ISearchRequest.ResultType.valueOf(vType));
			String vMaxResults = pAttributes.getValue("max");
			if (vMaxResults != null)
				fRequest.setMaxResults(Integer.parseInt(vMaxResults));
			String vStartOffset = pAttributes.getValue("startOffset");
			if (vStartOffset != null)
				fRequest.setStartOffset(Integer.parseInt(vStartOffset));
		} else if (pLocalName == "column") {
			String vColumnName = pAttributes.getValue("name");
			String vKeyData = pAttributes.getValue("dataKey");
			if (vKeyData != null) {
				// With dataKey="size" and no name, the column is named size and reads that data
				// key.
				if (vColumnName == null)
					vColumnName = vKeyData;
				fRequest.addColumn(vColumnName, new DataFunc(vKeyData));
			} else {
				// Without dataKey the function is built from the other attributes, and the column
				// name may stay null.
				ISearchFunction vFunc = newFunc(pAttributes);
				fRequest.addColumn(vColumnName, vFunc);
			}
		} else if (pLocalName == "where") {
			fInWhere = true;
		} else {
			if (!fInWhere) {
				// Ignore
				return false;
			}
			// Successive where children are ANDed: the first becomes the main expression, the
			// second wraps both in a new And, and later ones are appended to it, so children a, b,
			// c give And(a, b, c). The class check is exact, so a subclass of And gets wrapped
			// rather than appended.
			ISearchExp vExp = fRequest.getMainExpression();
			if (vExp == null)
				fRequest.setMainExpression(newExp(pUri, pLocalName, pQName, pAttributes));
			else if (vExp.getClass() == And.class)
				((And) vExp).addMember(newExp(pUri, pLocalName, pQName, pAttributes));
			else {
				And vAnd = new And();
				vAnd.addMember(vExp);
				vAnd.addMember(newExp(pUri, pLocalName, pQName, pAttributes));
				fRequest.setMainExpression(vAnd);
			}
		}
		return true;
	}

	@Override
	protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		if (pLocalName == "where") { // Ok to check with == because localName and qName must always be interned string in SAX
			fInWhere = false;
		}
	}

}
