package eu.velvevo.wsp.service.comment;

import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loader of the comment service: the root element declares it under its "code" attribute.
 */
public class SvcCommentLoader extends SvcWspBaseLoader {

  @Override
  protected IService xNewService(Attributes pAttributes) {
    return new SvcComment();
  }
}
