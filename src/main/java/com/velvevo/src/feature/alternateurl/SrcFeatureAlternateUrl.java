package com.velvevo.src.feature.alternateurl;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.fields.IFieldsCollector;

import java.io.File;

/**
 * Other addresses of a source: the path of the local file holding its content, and its URL.
 */
public class SrcFeatureAlternateUrl {

  /** Aspect giving the absolute path of the local file of the content. */
  public static final ISrcAspectDef<String> FILEPATH_ASPECT_TYPE = new SrcAspectDef<>(String.class, SrcAspectDef.READ_CONTENT | SrcAspectDef.WRITE_CONTENT, 1);

  /** Field: absolute path of the local file (String). */
  public static final String DATAKEY_FILEPATH = "filePath";
  /** Field: URL of the local file (String). */
  public static final String DATAKEY_ALTERNATEURL = "alternateUrl";

  /** @return the local file path of pSrc, null if it has none. */
  public static String getFilePath(ISrcContent pSrc) throws Exception {
    return pSrc.getAspect(FILEPATH_ASPECT_TYPE);
  }

  /** Fills the file path and alternate URL fields asked by the collector. */
  public static void fillFields(ISrcContent pSrc, IFieldsCollector pFieldsToCollect) throws Exception {
    pFieldsToCollect.startIterate();
    for (String vKey = pFieldsToCollect.nextUnfilledDataKey(); vKey != null; vKey = pFieldsToCollect.nextUnfilledDataKey()) {
      if (vKey == DATAKEY_FILEPATH) {
        pFieldsToCollect.setData(vKey, getFilePath(pSrc));
      } else if (vKey == DATAKEY_ALTERNATEURL) {
        String vPath = getFilePath(pSrc);
        pFieldsToCollect.setData(vKey, vPath != null ? new File(vPath).toURI().toString() : null);
      }
    }
  }
}
