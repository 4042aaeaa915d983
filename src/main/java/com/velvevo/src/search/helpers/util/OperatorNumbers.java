package com.velvevo.src.search.helpers.util;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Comparison operators on numbers. An operator is given as a symbol (=, !=, &lt;, &lt;=, &gt;, &gt;=) or as a
 * word (eq, ne, lt, le, gt, ge) and normalised to the symbol.
 */
public class OperatorNumbers {

  protected static final String[] sOps = {"=", "!=", "<", "<=", ">", ">="};
  protected static final String[] sWords = {"eq", "ne", "lt", "le", "gt", "ge"};

  /** Normalised operator, null if unknown. */
  public static String getOperator(String pOp) {
    for (int i = 0; i < sOps.length; i++) {
      if (sOps[i].equals(pOp) || sWords[i].equals(pOp))
        return sOps[i];
    }
    return null;
  }

  /**
   * Constant long function from a number, a long string or a date (yyyy-MM-dd, local time). A date
   * compared with &gt; or &lt;= stands for the end of that day, otherwise for its start.
   */
  public static ISearchFunction getFuncLong(String pOp, Object pValue) {
    if (pValue instanceof Number)
      return new ImmutableFunc(((Number) pValue).longValue());
    String vStr = pValue.toString().trim();
    if (vStr.length() != 10 || vStr.charAt(4) != '-')
      return new ImmutableFunc(Long.parseLong(vStr));
    long vDt = LocalDate.parse(vStr).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    String vOp = getOperator(pOp);
    if (">".equals(vOp) || "<=".equals(vOp))
      vDt += 86399999L;
    return new ImmutableFunc(vDt);
  }

  /** pValue compared with pRef (a Number or a long string) by the normalised operator pOp. */
  public static boolean evalLong(long pValue, String pOp, Object pRef) {
    int vCmp = Long.compare(pValue, pRef instanceof Number ? ((Number) pRef).longValue() : Long.parseLong(pRef.toString().trim()));
    switch (getOperator(pOp)) {
      case "=": return vCmp == 0;
      case "!=": return vCmp != 0;
      case "<": return vCmp < 0;
      case "<=": return vCmp <= 0;
      case ">": return vCmp > 0;
      default: return vCmp >= 0;
    }
  }
}
