/*
 * Wraps one act content link as a touched content: the src id is rebuilt from the link's stored id
 * value through SrcFeatureIds, and writeJson writes it under a single srcId key; getAdapted
 * returns null for every interface.
 */
package eu.velvevo.wspodb.stateless.act;

import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;

/**
 * Implémentation d'un contenu touché
 * 
 * 
 */
public class StatelessTouchedContent implements IActTouchedContent {

  protected ValueLinkAct<?, ?> fValueLinkAct;

  public StatelessTouchedContent(ValueLinkAct<?, ?> pValueLinkAct) {
    fValueLinkAct = pValueLinkAct;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public String getActTouchedSrcId() {
    return SrcFeatureIds.buildSrcIdFromIdValue(fValueLinkAct.getLinkedRefId());
  }

  @Override
  public void writeJson(JsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("srcId").valString(getActTouchedSrcId());
    pJson.endObject();
  }

}
