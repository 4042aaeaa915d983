package eu.velvevo.commons.syntax.json;

/**
 * Object that writes itself as one JSON value.
 */
public interface IJsonisable {

  void writeJson(JsonSerializer pJson) throws Exception;
}
