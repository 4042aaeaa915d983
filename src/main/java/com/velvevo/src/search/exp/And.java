/*
 * Conjunction expression whose members are read from XML: each child element is made into an
 * expression through newExp and appended in document order. Or inherits this reading and the
 * member list.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * True when all its members are true. In XML each child element is a member.
 */
public class And extends ExpBase {

  public static String ID = "com.velvevo.src.search.exp.And";

  /**
   * getMembers returns this list itself, so changes made through that list change the expression.
   * It stays empty until members are added.
   */
  protected List<ISearchExp> fMembers = new ArrayList<ISearchExp>();

  @Override
  public String getIdExp() {
    return ID;
  }

  public List<ISearchExp> getMembers() {
    return fMembers;
  }

  public void addMember(ISearchExp pExp) {
    fMembers.add(pExp);
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    return new SaxHandlerExpBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        addMember(newExp(pUri, pLocalName, pQName, pAttributes));
        return true;
      }
    };
  }
}
