package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.helpers.base.ExpPropNameBase;
import com.velvevo.src.search.helpers.base.ExpPropNameMultiValBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Compares a named property against a value using an operator.
 */
public class ItemPropsNumber extends ExpPropNameMultiValBase {

  public static String ID = "com.velvevo.wsp.src.search.exp.ItemPropsNumber";

  /**
   * Normalized operator from `OperatorNumbers.getOperator`; null until `setOperator` succeeds.
   */
  protected String fOperator;
  
  protected ISearchFunction fValue = ImmutableFunc.NULL;

  public ItemPropsNumber() {}
  
  @Override
  public String getIdExp() {
    return ID;
  }

  public String getOperator() {
    return fOperator;
  }

  public ISearchFunction getValue() {
    return fValue;
  }
  
  /**
   * Rejects any operator that `getOperator` cannot map, throwing `ScException` with the expression
   * id and the raw text.
   */
  public void setOperator(String pOperator) {
    fOperator = OperatorNumbers.getOperator(pOperator);
    if(fOperator == null) {
      throw new ScException("Syntax error in "+this.getIdExp()+" operator "+pOperator+" unknown.");
    }
  }
  public void setValue(ISearchFunction pValue) {
    fValue = pValue;
  }
  
  /**
   * Inner handler that writes the outer `fValue` from a nested value element and passes every
   * element on to the property-name handling.
   */
  public class ValueSaxHandler extends ExpPropNameBase.PropNameSaxHandler {
    
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if(pLocalName == "value") {
        fValue = newFunc(pAttributes);
      }
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }
  
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    // Order matters: name and multi-valued flag first, then the operator, then the value.
    boolean vPropNameOk = initPropName(pAtts);
    initMultiValued(pAtts);
    setOperator(pAtts.getValue("op"));
    String vValue = pAtts.getValue("value");
    if(vValue != null) {
      // A `value` attribute becomes a constant double. A null return then means parsing is
      // complete, while an unresolved property name still needs a handler for nested name
      // elements.
      fValue = new ImmutableFunc(ObjectConverter.getDouble(vValue));
      return vPropNameOk ? null : new ExpPropNameBase.PropNameSaxHandler();
    } else {
      return new ValueSaxHandler();
    }
  }

}
