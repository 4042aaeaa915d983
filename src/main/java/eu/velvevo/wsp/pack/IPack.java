package eu.velvevo.wsp.pack;

import eu.velvevo.commons.syntax.json.IJsonisable;

/**
 * A pack installed in a repository: a named, versioned archive, sent as JSON.
 */
public interface IPack extends IJsonisable {
}
