package com.velvevo.m.bdp.module.fulltext;

import com.velvevo.m.bdp.module.HModule;
import com.velvevo.src.search.exp.FullText;

import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Full-text module: every word of the terms must be in the text of the item (its content without the markup), case
 * ignored; the score is the number of occurrences of the words.
 */
public class HModuleFullText extends HModule implements IModuleFullText {

  public HModuleFullText(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public FullText.FullTextResults match(IItemDef pItemDef, String[] pTerms, boolean pWithResults) throws Exception {
    String vText;
    try (InputStream vIn = pItemDef.getWorkspace().hGetContentAccess().hReadStream(pItemDef, null, null, null)) {
      if (vIn == null) return null;
      vText = new String(vIn.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ").toLowerCase();
    }
    int vScore = 0;
    for (String vTerm : pTerms) {
      for (String vWord : vTerm.toLowerCase().split("\\s+")) {
        if (vWord.isEmpty()) continue;
        int vCount = 0;
        for (int vIdx = vText.indexOf(vWord); vIdx >= 0; vIdx = vText.indexOf(vWord, vIdx + vWord.length())) vCount++;
        if (vCount == 0) return null;
        vScore += vCount;
      }
    }
    float vResult = vScore;
    return vScore > 0 ? () -> vResult : null;
  }
}
