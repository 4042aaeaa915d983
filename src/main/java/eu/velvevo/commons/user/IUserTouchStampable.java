package eu.velvevo.commons.user;

/**
 * A user whose stamp changes on each update.
 */
public interface IUserTouchStampable {

  Long getTouchStamp();
}
