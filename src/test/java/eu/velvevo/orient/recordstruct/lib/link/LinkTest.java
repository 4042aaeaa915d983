package eu.velvevo.orient.recordstruct.lib.link;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.TempDb;
import eu.velvevo.orient.recordstruct.*;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableCollection;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.orient.recordstruct.link.*;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;

import java.util.*;

import org.junit.Test;

/**
 * Links (tiny, with properties, with both-side properties) and the reverse links of their targets.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class LinkTest extends TempDb {

  static final IValueLink.OnLinkedDeletion DEL = IValueLink.OnLinkedDeletion.removeLinkValue;
  public static final Struct<ValueRevLinksMUBsp<?>> REVS = new Struct<>(new ExtendedStructId(242, 1), ValueRevLinksMUBsp.class, "tRevLinks");
  static final StructBigableCollection<ValueRevLinksIBspU<ValueLong>> REVS_BSP = new StructBigableCollection<>(new ExtendedStructId(242, 6),
      ValueRevLinksIBspU.class, "tRevLinksBsp").setThresholdIncreasing(5, 128).setThresholdDecreasing(96, 2);
  static final StructLink<ValueLinkTiny> LINK = new StructLink<ValueLinkTiny>(new ExtendedStructId(242, 2), ValueLinkTiny.class, "tLink").setBidirLink(REVS, DEL);
  static final StructLink<ValueLinkTiny> SLAVE = new StructLink<ValueLinkTiny>(new ExtendedStructId(242, 3), ValueLinkTiny.class, "tSlave").setLinkedIsSlave(true);
  static final StructLink<ValueLinkProps> PROPS = new StructLink<ValueLinkProps>(new ExtendedStructId(242, 4), ValueLinkProps.class, "tProps").setBidirLink(REVS, DEL);
  static final StructLink<ValueLinkPropsBsp> BSP = new StructLink<ValueLinkPropsBsp>(new ExtendedStructId(242, 5), ValueLinkPropsBsp.class, "tBsp").setBidirLink(REVS_BSP, DEL);

  /** The reverse links of pStruct stored in the record pRid: linker id to the pojo of the both-side properties. */
  public static Map<ORID, Object> revs(IDatabase pDb, ORID pRid, IStruct<? extends IValueRevLinks<?>> pStruct) {
    pDb.getLevel1Cache().clear();
    IValueRevLinks<Collection<ILink>> vRevs = (IValueRevLinks) ((IRecordStruct<?>) pDb.load(pRid)).getRevLinks(pStruct);
    Map<ORID, Object> vMap = new HashMap<>();
    for (ILink vLink : vRevs == null ? Collections.<ILink>emptyList() : vRevs.getPojo()) {
      IValue<?> vBsp = LinkUtils.getBothSideProperties(vLink);
      vMap.put(vLink.getLinkerId().copy(), vBsp == null ? null : vBsp.getPojo());
    }
    return vMap;
  }

  /** Saves a new record whose value is a link of pStruct to pTarget, with both-side properties pBsp if not null. */
  static ORID saveLink(IDatabase pDb, StructLink<?> pStruct, Object pTarget, Long pBsp) {
    IRecordStruct<IValue<?>> vRec = pDb.newRecord("default");
    IValue<?> vLink = pStruct.toValue(pTarget, vRec);
    if (pBsp != null)
      ((ValueLinkPropsBsp) vLink).setBothSideProperties(new ValueLong(pBsp));
    vRec.setValue(vLink);
    pDb.save(vRec);
    return vRec.getIdentity().copy();
  }

  @Test
  public void testLinkSetsAndRemovesRevLinks() {
    IDatabase vDb = driver().acquireDatabase();
    ORID vTarget = save(vDb, new ValueLong(7L));
    ORID vLinkerId = saveLink(vDb, LINK, vDb.load(vTarget), null);
    assertEquals(singletonMap(vLinkerId, null), revs(vDb, vTarget, REVS));
    vDb.close();

    vDb = driver().acquireDatabase();
    assertTrue(((IRecordStruct<?>) vDb.load(vTarget)).hasLinkers());
    IRecordStruct<IValue<?>> vLinker = vDb.load(vLinkerId);
    assertEquals(vTarget, ((ValueLinkTiny) vLinker.getValue()).getLinkedId());
    vLinker.setValue(new ValueLong(3L));
    vDb.save(vLinker);
    assertEquals(Collections.emptyMap(), revs(vDb, vTarget, REVS));
    assertFalse(((IRecordStruct<?>) vDb.load(vTarget)).hasLinkers());
    vDb.close();
  }

  @Test
  public void testRelinkDeleteAndSlave() {
    IDatabase vDb = driver().acquireDatabase();
    ORID vT1 = save(vDb, new ValueLong(1L)), vT2 = save(vDb, new ValueLong(2L));
    ORID vLinker = saveLink(vDb, LINK, vT1, null);
    IRecordStruct<IValue<?>> vRec = vDb.load(vLinker);
    ((ValueLinkTiny) vRec.getValue()).setLinkedId(vT2);
    vDb.save(vRec);
    assertEquals(Collections.emptyMap(), revs(vDb, vT1, REVS));
    assertEquals(singletonMap(vLinker, null), revs(vDb, vT2, REVS));
    vDb.delete((IRecordStruct<?>) vDb.load(vLinker));
    assertEquals(Collections.emptyMap(), revs(vDb, vT2, REVS));
    // deleting a linked record removes the link value from its linker (removeLinkValue)
    vRec = vDb.newRecord("default");
    ValueList<IValue<?>> vList = new ValueList<>(vRec);
    vRec.setValue((IValue) vList);
    vList.add(LINK.toValue(vT1, vList));
    vDb.save(vRec);
    vDb.delete((IRecordStruct<?>) vDb.load(vT1));
    vDb.getLevel1Cache().clear();
    assertTrue(((ValueList) vDb.loadValue(vRec.getIdentity())).isEmpty());

    // a slave target goes with its link, when the link is deleted or pointed elsewhere
    ORID vS1 = save(vDb, new ValueLong(3L)), vS2 = save(vDb, new ValueLong(4L));
    ORID vMaster = saveLink(vDb, SLAVE, vS1, null);
    vRec = vDb.load(vMaster);
    ((ValueLinkTiny) vRec.getValue()).setLinkedId(vS2);
    vDb.save(vRec);
    vDb.getLevel1Cache().clear();
    assertNull(vDb.load(vS1));
    assertNotNull(vDb.load(vS2));
    vDb.delete((IRecordStruct<?>) vDb.load(vMaster));
    vDb.getLevel1Cache().clear();
    assertNull(vDb.load(vS2));
    assertNotNull(vDb.load(vT2));
    assertFalse(vDb.isInTransaction());
    vDb.close();
  }

  @Test
  public void testLinkPropsAndBothSideProps() {
    IDatabase vDb = driver().acquireDatabase();
    ORID vTarget = save(vDb, new ValueLong(7L));
    ORID vLinker = saveLink(vDb, BSP, vTarget, 1L);
    IRecordStruct<IValue<?>> vRec = vDb.load(vLinker);
    ((ValueLinkPropsBsp) vRec.getValue()).setLinkProperties(new ValueLong(5L));
    vDb.save(vRec);
    ORID vPropsLinker = saveLink(vDb, PROPS, vTarget, null);
    assertEquals(singletonMap(vLinker, 1L), revs(vDb, vTarget, REVS_BSP));
    assertEquals(singletonMap(vPropsLinker, null), revs(vDb, vTarget, REVS));
    vDb.close();

    vDb = driver().acquireDatabase();
    vRec = vDb.load(vLinker);
    ValueLinkPropsBsp vLink = (ValueLinkPropsBsp) vRec.getValue();
    assertEquals(5L, vLink.getLinkProperties().getPojo());
    assertEquals(1L, vLink.getBothSideProperties().getPojo());
    // new both-side properties replace the link stored in the target
    vLink.setBothSideProperties(new ValueLong(2L));
    vDb.save(vRec);
    assertEquals(singletonMap(vLinker, 2L), revs(vDb, vTarget, REVS_BSP));
    IRecordStruct<IValue<?>> vPropsRec = vDb.load(vPropsLinker);
    ((ValueLinkProps) vPropsRec.getValue()).setLinkProperties(new ValueLong(9L));
    vDb.save(vPropsRec);
    vDb.close();

    vDb = driver().acquireDatabase();
    assertEquals(9L, ((ValueLinkProps) vDb.loadValue(vPropsLinker)).getLinkProperties().getPojo());
    assertEquals(2L, ((ValueLinkPropsBsp) vDb.loadValue(vLinker)).getBothSideProperties().getPojo());
    // ValueRevLinksIBspU keeps one link per both-side properties: a new one with the same replaces the old one
    ORID vOther = saveLink(vDb, BSP, vTarget, 2L);
    assertEquals(singletonMap(vOther, 2L), revs(vDb, vTarget, REVS_BSP));
    // an event reaches the link properties as well as the both-side properties
    List<String> vEvents = new ArrayList<>();
    vRec = vDb.load(vOther);
    vLink = (ValueLinkPropsBsp) vRec.getValue();
    vLink.setLinkProperties(new ValueLong(3L) {
      @Override
      public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
        vEvents.add(pEvent);
      }
    });
    ((IRecordStruct.IRecordStructInternal) vRec).onEvent("touch", false, false, null);
    assertEquals(asList("touch"), vEvents);
    vDb.close();
  }

  /** A list of links read back tracks its originals through inserts, removals and sets: only originals dropped release their targets. */
  @Test
  public void testListReadBackReleasesOnlyOriginals() {
    IDatabase vDb = driver().acquireDatabase();
    ORID[] vT = new ORID[4];
    for (int i = 0; i < 4; i++) vT[i] = save(vDb, new ValueLong((long) i));
    IRecordStruct<IValue<?>> vRec = vDb.newRecord("default");
    ValueList<IValue<?>> vList = new ValueList<>(vRec);
    vRec.setValue((IValue) vList);
    for (int i = 0; i < 3; i++) vList.add(LINK.toValue(vT[i], vList));
    vDb.save(vRec);
    ORID vLinker = vRec.getIdentity().copy();
    vDb.close();

    vDb = driver().acquireDatabase();
    vRec = vDb.load(vLinker);
    vList = (ValueList) vRec.getValue();
    // a new link inserted, removed and added again at the end; then the original at 1 set twice, the
    // first replacement going to the end; then a link inserted before all and the original to vT[2] removed
    IValue<?> vNew = LINK.toValue(vT[3], vList);
    vList.add(1, vNew);
    vList.remove(1);
    vList.add(vNew);
    vNew = LINK.toValue(vT[3], vList);
    vList.set(1, vNew);
    vList.set(1, LINK.toValue(vT[3], vList));
    vList.add(vNew);
    vList.addAll(0, Collections.singletonList(LINK.toValue(vT[3], vList)));
    assertEquals(vT[2], ((ValueLinkTiny) vList.remove(3)).getLinkedId());
    vDb.save(vRec);
    assertEquals(singletonMap(vLinker, null), revs(vDb, vT[0], REVS));
    assertEquals(Collections.emptyMap(), revs(vDb, vT[1], REVS));
    assertEquals(Collections.emptyMap(), revs(vDb, vT[2], REVS));
    assertEquals(singletonMap(vLinker, null), revs(vDb, vT[3], REVS));
    // a set as the first change of a list read back releases the original too
    vDb.getLevel1Cache().clear();
    vRec = vDb.load(vLinker);
    vList = (ValueList) vRec.getValue();
    vList.set(1, LINK.toValue(vT[3], vList));
    vDb.save(vRec);
    assertEquals(Collections.emptyMap(), revs(vDb, vT[0], REVS));
    vDb.close();
  }
}
