package eu.velvevo.wsp.item;

/**
 * Data keys of the fields of items (compared by identity: use these constants).
 */
public interface IItemDataKeys {

  public static final String DATAKEY_TITLE = "itTitle";

  public static final String DATAKEY_ITEMSTATUS = "itStatus";

  public static final String DATAKEY_ITEMSGN = "itSgn";

  public static final String DATAKEY_UIPACK = "itUiPack";

  public static final String DATAKEY_UIMODEL = "itUiModel";

  /** The IItem itself, given to the storage when the item is saved. */
  public static final String DATAKEY_ITEMOBJECT = "itObject";

  public static final String DATAKEY_ITFULLURIINOWNERWSP = "itFullUriInOwnerWsp";
}
