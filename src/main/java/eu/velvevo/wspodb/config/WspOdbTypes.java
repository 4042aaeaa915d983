/*
 * Declares, as static final fields, the structure descriptors that fix how each kind of Wsp value
 * is stored in odb, each built with an ExtendedStructId that no other field here reuses. All of
 * them are created when the class is initialized, which the empty init() triggers;
 * WspDbDriverLoader calls it before it registers listeners and managers on a new driver. Link
 * descriptors are tied to their reverse-links descriptor through setBidirLink. Java runs static
 * initializers in textual order, so each reverse-links field sits above the link that refers to
 * it, and a reordering must keep that.
 */
package eu.velvevo.wspodb.config;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableCollection;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkProps;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkPropsBsp;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksIBspU;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksUUBsp;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueLinkNamedPropsBsp;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.lib.primitive.StructStringCustom;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueByte;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.StructLink;
import eu.velvevo.orient.recordstruct.link.StructRevLinksWrapper;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;
import eu.velvevo.wspodb.struct.lib.StructItemLinks;
import eu.velvevo.wspodb.struct.lib.StructScId;
import eu.velvevo.wspodb.struct.lib.StructScIdAliases;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.struct.lib.ValueLifeCycle;
import eu.velvevo.wspodb.struct.lib.ValueRolesSpecifier;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinkKeyAct;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvWsp;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoRoot;
import eu.velvevo.wspodb.struct.lib.histovers.ValueSnapshot;
import eu.velvevo.wspodb.struct.lib.histovers.ValueSnapshotRoot;
import eu.velvevo.wspodb.struct.lib.histovers.ValueVersion;
import eu.velvevo.wspodb.struct.lib.synch.ValueServerStamp;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;
import eu.velvevo.wspodb.struct.lib.synch.ValueSynchDomainRoot;
import eu.velvevo.wspodb.struct.lib.synch.ValueSynchServer;

/**
 * Enregistrement des Types des différentes valeurs utilisées dans les Wsp.
 *
 * <p>Ces types définissent la structure de stockage dans odb des différentes données utilisées par
 * les Wsp.
 */
public class WspOdbTypes {
  /** Force le chargement de la classe et donc l'initialisation des types. */
  public static void init() {
  }

  ///////////////////////////////////////////////////////////
  // Les Types qui ne sont pas liés à la structure du Wsp (Liés aux lib et droits)

  public static final StructStringCustom USER_ACCOUNT = new StructStringCustom(new ExtendedStructId(1), "user");
  /**
   * Ids 1 and 2 hold user and rights data, not the workspace tree.
   */
  public static final Struct<ValueRolesSpecifier> ROLES_SPECIFIER = new Struct<>(new ExtendedStructId(2), ValueRolesSpecifier.class);

  ///////////////////////////////////////////////////////////
  // Les Types liés à la structure d'une racine (hors arbres histos)

  public static final Struct<ValueRevLinksUUBsp<?>> REVLINKS_SRC_HASCHILD = new Struct<>(new ExtendedStructId(3), ValueRevLinksUUBsp.class,
      "revLinks_srcHasChild");

  /**
   * Parent-to-child link between sources; its reverse side is the REVLINKS_SRC_HASCHILD struct
   * declared just above. Deleting the linked record uses the removeLinkValue policy.
   */
  public static final IStructLink<ValueLinkTiny> LINK_SRC_HASCHILD = new StructLink<ValueLinkTiny>(new ExtendedStructId(4), ValueLinkTiny.class,
      "srcHasChild").setBidirLink(REVLINKS_SRC_HASCHILD, IValueLink.OnLinkedDeletion.removeLinkValue);

  public static final Struct<ValueSrcContent> SRC_CONTENT = new Struct<>(new ExtendedStructId(5), ValueSrcContent.class);

  public static final Struct<ValueSrcContentId> SRC_CONTENT_ID = new Struct<>(new ExtendedStructId(6), ValueSrcContentId.class);

  /**
   * SCID and SCID_ALIASES use their own Struct subclasses, which take only an id.
   */
  public static final StructScId SCID = new StructScId(new ExtendedStructId(8));

  public static final StructScIdAliases SCID_ALIASES = new StructScIdAliases(new ExtendedStructId(9));

  public static final Struct<ValueWsp> WSP = new Struct<>(new ExtendedStructId(10), ValueWsp.class);

  /**
   * This one is given a name, "stamp", unlike the structs just before it.
   */
  public static final Struct<ValueStamp> STAMP = new Struct<>(new ExtendedStructId(11), ValueStamp.class, "stamp");

  /**
   * Plain link with no reverse struct and no deletion policy, so nothing tracks which records
   * point to a given live source.
   */
  public static final IStructLink<ValueLinkTiny> LINK_LIVESRC = new StructLink<>(new ExtendedStructId(12), ValueLinkTiny.class, "liveSrc");

  ///////////////////////////////////////////////////////////
  // Les Types liés à la structure des recettes (+ les valeurs des Src)

  public static final Struct<ValueHistoRoot> HISTO_ROOT = new Struct<>(new ExtendedStructId(13), ValueHistoRoot.class);

  /**
   * Only link here marked with setLinkedIsSlave(true), and it has no reverse struct.
   */
  public static final IStructLink<ValueLinkTiny> LINK_OLDER_HISTO = new StructLink<ValueLinkTiny>(new ExtendedStructId(14), ValueLinkTiny.class,
      "olderHisto").setLinkedIsSlave(true);

  public static final StructItemLinks ITEM_LINKS = new StructItemLinks(new ExtendedStructId(15));

  /**
   * Reverse side of LINK_ITEMLINK; it must be declared first because the link reads it during
   * initialization.
   */
  public static final Struct<ValueRevLinksMUBsp<?>> REVLINKS_ITEMLINK = new Struct<>(new ExtendedStructId(16), ValueRevLinksMUBsp.class,
      "revLinks_itemLink");

  /**
   * Carries properties on the link, uses invalidateLink on deletion, and is one of two links given
   * a switch link manager, here taken from ValueItemLinks.
   */
  public static final IStructLink<ValueLinkProps> LINK_ITEMLINK = new StructLink<>(new ExtendedStructId(17), ValueLinkProps.class, "itemLink")
      .setBidirLink(REVLINKS_ITEMLINK, IValueLink.OnLinkedDeletion.invalidateLink).setSwitchLinkManager(ValueItemLinks.SWITCH_LINKED_MGR);

  ///////////////////////////////////////////////////////////
  // Les Types liés aux composants histos et dernière version des Src...

  public static final Struct<ValueSnapshotRoot> SNAPSHOT_ROOT = new Struct<>(new ExtendedStructId(21), ValueSnapshotRoot.class);

  public static final Struct<ValueSnapshot> SNAPSHOT = new Struct<>(new ExtendedStructId(22), ValueSnapshot.class);

  /**
   * Reverse side of LINK_OLDER_SNAPSHOT, of the same ValueRevLinksMUBsp kind as the item-link
   * reverse struct.
   */
  public static final Struct<ValueRevLinksMUBsp<?>> REVLINKS_OLDER_SNAPSHOT = new Struct<>(new ExtendedStructId(23), ValueRevLinksMUBsp.class,
      "revLinks_olderSnapshot");

  /**
   * Snapshot-to-older-snapshot link; unlike LINK_OLDER_HISTO it is bidirectional and uses
   * invalidateLink.
   */
  public static final IStructLink<ValueLinkTiny> LINK_OLDER_SNAPSHOT = new StructLink<>(new ExtendedStructId(24), ValueLinkTiny.class,
      "olderSnapshot").setBidirLink(REVLINKS_OLDER_SNAPSHOT, IValueLink.OnLinkedDeletion.invalidateLink);

  public static final Struct<ValueVersion> VERSION = new Struct<>(new ExtendedStructId(25), ValueVersion.class);

  ///////////////////////////////////////////////////////////
  // Les Types liés aux lib de composants histos

  // *******************  GESTION DES QUALIFIANTS DE DRVS *****************************

  public static final Struct<ValueRevLinksUUBsp<ValueByte>> REVLINKS_DRV_HASMASTER_AXIS = new Struct<>(new ExtendedStructId(26),
      ValueRevLinksUUBsp.class, "revLinks_drvHasMasterAxis");

  /**
   * Declared as Struct but built as a StructRevLinksWrapper, with REVLINKS_DRV_HASMASTER_AXIS as
   * its sub reverse-links struct, so the axis struct must be initialized before this line.
   */
  public static final Struct<ValueRevLinksNamed> REVLINKS_DRV_HASMASTER = new StructRevLinksWrapper<ValueRevLinksNamed>(new ExtendedStructId(27),
      ValueRevLinksNamed.class, "revLinks_drvHasMaster").setSubRevLinksStuct(REVLINKS_DRV_HASMASTER_AXIS);

  /**
   * Named link whose ValueByte parameter matches the ValueByte of the axis struct inside
   * REVLINKS_DRV_HASMASTER, its reverse side; deletion uses removeLinkValue.
   */
  public static final IStructLink<ValueLinkNamedPropsBsp<?, ValueByte>> LINK_DRV_HASMASTER = new StructLink<ValueLinkNamedPropsBsp<?, ValueByte>>(
      new ExtendedStructId(28), ValueLinkNamedPropsBsp.class, "drvHasMaster")
      .setBidirLink(REVLINKS_DRV_HASMASTER, IValueLink.OnLinkedDeletion.removeLinkValue);

  // ********************* ***************************** **************************** ************

  public static final Struct<ValueDrvSrcContent> DRV_SRC = new Struct<>(new ExtendedStructId(29), ValueDrvSrcContent.class);

  public static final Struct<ValueDrvWsp> DRV_WSP = new Struct<>(new ExtendedStructId(30), ValueDrvWsp.class);

  /**
   * Reverse side of LINK_DRV_DEFAULTSRC.
   */
  public static final Struct<ValueRevLinksMUBsp<?>> REVLINKS_DRV_DEFAULTSRC = new Struct<>(new ExtendedStructId(31), ValueRevLinksMUBsp.class,
      "revLinks_drvDefaultSrc");

  /**
   * Link from a drv to its default source; invalidateLink on deletion.
   */
  public static final IStructLink<ValueLinkTiny> LINK_DRV_DEFAULTSRC = new StructLink<>(new ExtendedStructId(32), ValueLinkTiny.class,
      "drvDefaultSrc").setBidirLink(REVLINKS_DRV_DEFAULTSRC, IValueLink.OnLinkedDeletion.invalidateLink);

  ///////////////////////////////////////////////////////////

  public static final Struct<ValueRevLinksMUBsp<?>> REVLINKS_SRC_HASCHILD_LN = new Struct<>(new ExtendedStructId(33), ValueRevLinksMUBsp.class,
      "revLinks_srcHasChildLn");

  /**
   * A second child link between sources, with a ValueRevLinksMUBsp reverse struct where
   * LINK_SRC_HASCHILD has a ValueRevLinksUUBsp one; both use removeLinkValue.
   */
  public static final IStructLink<ValueLinkTiny> LINK_SRC_HASCHILD_LN = new StructLink<>(new ExtendedStructId(34), ValueLinkTiny.class,
      "srcHasChildLn").setBidirLink(REVLINKS_SRC_HASCHILD_LN, IValueLink.OnLinkedDeletion.removeLinkValue);

  // ***** Types pour gérer les synchros

  public static final Struct<ValueSynchServer> SYNCH_SERVER = new Struct<>(new ExtendedStructId(35), ValueSynchServer.class);

  /**
   * SYNCH_SERVER and SYNCH_SERVERSTAMP hold synchronization data alongside the link below.
   */
  public static final Struct<ValueServerStamp> SYNCH_SERVERSTAMP = new Struct<>(new ExtendedStructId(36), ValueServerStamp.class);

  public static final Struct<ValueRevLinksMUBsp<?>> REVLINKS_HASSYNCHSERVER = new Struct<>(new ExtendedStructId(37), ValueRevLinksMUBsp.class,
      "revLinks_hasSynchServer");

  /**
   * Bidirectional with REVLINKS_HASSYNCHSERVER; removeLinkValue on deletion.
   */
  public static final IStructLink<ValueLinkTiny> LINK_HASSYNCHSERVER = new StructLink<>(new ExtendedStructId(38), ValueLinkTiny.class,
      "hasSynchServer").setBidirLink(REVLINKS_HASSYNCHSERVER, IValueLink.OnLinkedDeletion.removeLinkValue);

  public static final Struct<ValueSynchDomainRoot> SYNCH_CONTEXTROOT = new Struct<>(new ExtendedStructId(39), ValueSynchDomainRoot.class);

  ///////////////////////////////////////////////////////////
  // Les Types utilisés spécifiquement pour GesAct

  public static final Struct<ValueLifeCycle> LIFECYCLE = new Struct<>(new ExtendedStructId(45), ValueLifeCycle.class);

  /**
   * Reverse side of LINK_ACT, using its own ValueRevLinksAct type rather than a generic
   * reverse-links class.
   */
  public static final Struct<ValueRevLinksAct> REVLINKS_ACT = new Struct<>(new ExtendedStructId(51), ValueRevLinksAct.class, "revLinks_act");

  /**
   * Key type of the sorted map held by REVLINKS_ACTMAP.
   */
  public static final Struct<ValueRevLinkKeyAct> REVLINK_KEYACT = new Struct<>(new ExtendedStructId(52), ValueRevLinkKeyAct.class, "revLink_act");

  /**
   * Bigable sorted map keyed by ValueRevLinkKeyAct, built with increasing thresholds (3, 100) and
   * decreasing thresholds (50, 0); it is not passed to any setBidirLink here.
   */
  public static final StructBigableCollection<ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>>> REVLINKS_ACTMAP = new StructBigableCollection<ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>>>(
      new ExtendedStructId(53), ValueBigableSortedMap.class, "revLinks_actMap").setThresholdIncreasing(3, 100).setThresholdDecreasing(50, 0);

  /**
   * Second link with a switch link manager, taken from ValueLinkAct; its reverse side is
   * REVLINKS_ACT and deletion uses invalidateLink.
   */
  public static final IStructLink<ValueLinkAct<?, ?>> LINK_ACT = new StructLink<>(new ExtendedStructId(54), ValueLinkAct.class, "act")
      .setBidirLink(REVLINKS_ACT, IValueLink.OnLinkedDeletion.invalidateLink).setSwitchLinkManager(ValueLinkAct.SWITCH_LINKED_MGR);

  /**
   * Named "task"; unlike the act structs it is not tied to any link here.
   */
  public static final Struct<ValueTask> TASK = new Struct<>(new ExtendedStructId(55), ValueTask.class, "task");

  ///////////////////////////////////////////////////////////
  // Les Types utilisés spécifiquement pour les liens 'privateFolder' entre USER et SRC

  public static final Struct<ValueRevLinksMUBsp<?>> REVLINKS_PRIVATE_FOLDER_USER = new Struct<>(new ExtendedStructId(61), ValueRevLinksMUBsp.class,
      "revLinks_privateFolder_user");

  /**
   * User side of the privateFolder pair; like LINK_PRIVATE_FOLDER_SRC, and unlike every other link
   * here, it uses the deleteLinkerRecord policy.
   */
  public static final IStructLink<ValueLinkTiny> LINK_PRIVATE_FOLDER_USER = new StructLink<ValueLinkTiny>(new ExtendedStructId(62),
      ValueLinkTiny.class, "privateFolder_user")
      .setBidirLink(REVLINKS_PRIVATE_FOLDER_USER, IValueLink.OnLinkedDeletion.deleteLinkerRecord);

  /**
   * Bigable reverse collection with thresholds (5, 128) increasing and (96, 2) decreasing, which
   * differ from those of REVLINKS_ACTMAP.
   */
  public static final StructBigableCollection<ValueRevLinksIBspU<ValueString>> REVLINKS_PRIVATE_FOLDER_SRC = new StructBigableCollection<>(
      new ExtendedStructId(63), ValueRevLinksIBspU.class, "revLinks_privateFolder_src").setThresholdIncreasing(5, 128).setThresholdDecreasing(96, 2);

  /**
   * Property link whose ValueString parameter matches the element type of
   * REVLINKS_PRIVATE_FOLDER_SRC, its reverse side; deletion uses deleteLinkerRecord.
   */
  public static final IStructLink<ValueLinkPropsBsp<?, ValueString>> LINK_PRIVATE_FOLDER_SRC = new StructLink<ValueLinkPropsBsp<?, ValueString>>(
      new ExtendedStructId(64), ValueLinkPropsBsp.class, "privateFolder_src")
      .setBidirLink(REVLINKS_PRIVATE_FOLDER_SRC, IValueLink.OnLinkedDeletion.deleteLinkerRecord);
}
