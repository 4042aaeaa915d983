/*
 * Last-user criterion that holds the user list as a search function, filled from XML by
 * initFromXml.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * The last user who modified the node is in a list: users attribute (separated by spaces or commas) or
 * users child element.
 */
public class LastUser extends ExpBase {

  public static String ID = "com.velvevo.src.search.exp.LastUser";

  /**
   * Stays NULL until set, and NULL stands for an absent criterion. A users element with neither
   * dataKey nor value also leaves it NULL, because newFunc returns NULL in that case.
   */
  protected ISearchFunction fUsers = ImmutableFunc.NULL;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getUsers() {
    return fUsers;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vUsers = pAtts.getValue("users");
    // With a users attribute, the whole list string is kept as one constant and null is returned,
    // so child elements are not read.
    if (vUsers != null) {
      fUsers = new ImmutableFunc(vUsers);
      return null;
    }
    return new SaxHandlerExpBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        if (pLocalName == "users")
          fUsers = newFunc(pAttributes);
        return false;
      }
    };
  }
}
