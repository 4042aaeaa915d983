/*
 * Number-property expression whose literal `value` attribute is turned into a function by
 * `OperatorNumbers.getFuncLong` using the operator, rather than parsed as a double.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpPropNameBase;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemPropsDate extends ItemPropsNumber {

  public static String ID = "com.velvevo.wsp.src.search.exp.ItemPropsDate";

    

  public ItemPropsDate() {}
  
  @Override
  public String getIdExp() {
    return ID;
  }
 
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    boolean vPropNameOk = initPropName(pAtts);
    initMultiValued(pAtts);
    // Must run before the value is read, because `getFuncLong` uses `fOperator`; an unknown
    // operator throws here.
    setOperator(pAtts.getValue("op"));
    String vValue = pAtts.getValue("value");
    if(vValue != null) {
      fValue = OperatorNumbers.getFuncLong(fOperator, vValue);
      return vPropNameOk ? null : new ExpPropNameBase.PropNameSaxHandler();
    } else {
      return new ValueSaxHandler();
    }
  }
}
