package eu.velvevo.orient.recordstruct.lib.link;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.TempDb;
import eu.velvevo.orient.recordstruct.*;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.orient.recordstruct.link.*;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

import java.util.*;

import org.junit.Test;

/**
 * Links (tiny, with properties, with both-side properties) and the reverse links of their targets.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class LinkTest extends TempDb {

  /** Minimal reverse links for the tests: linker id to the link's both-side properties. */
  public static class RevLinks extends ValueUpdatableAbstract<Map<ORID, String>> implements IValueRevLinks<Map<ORID, String>> {
    public Map<ORID, String> fLinks = new HashMap<>();

    RevLinks(IValueOwner pOwner) {
      super(pOwner);
    }

    public IStruct getStruct() {
      return REVS;
    }

    public Map<ORID, String> getPojo() {
      return fLinks;
    }

    public boolean hasAtLeastOneRevLink() {
      return !fLinks.isEmpty();
    }

    public ILink getFirstLink() {
      return null;
    }

    public void addRevLink(ILink pLink) {
      ILinkBothSidePropertiesAdapter<IValue<?>> vBsp = pLink.getAdapted(ILinkBothSidePropertiesAdapter.class);
      fLinks.put(pLink.getLinkerId().copy(), vBsp == null ? "" : String.valueOf(vBsp.getBothSideProperties().getPojo()));
      setDirty();
    }

    public void removeRevLink(ILink pLink) {
      fLinks.remove(pLink.getLinkerId());
      setDirty();
    }

    public <RET extends IValue<Map<ORID, String>>> RET copyFrom(IValue<?> pFrom, CopyObjective pObjective) {
      fLinks.putAll(((RevLinks) pFrom).fLinks);
      return (RET) this;
    }

    public void writeValue(IStructWriter pWriter) {
      pWriter.startValue(REVS, 0);
      pWriter.addAsIntDynLength(fLinks.size());
      for (Map.Entry<ORID, String> vEntry : fLinks.entrySet()) {
        new ValueRID(vEntry.getKey()).writeValue(pWriter);
        pWriter.addAsString(vEntry.getValue());
      }
      pWriter.endValue(REVS);
    }
  }

  public static final StructAbstract<RevLinks> REVS = new StructAbstract<RevLinks>(new ExtendedStructId(242, 1), StructAbstract.LENGTH_DYNAMIC, "tRevLinks") {
    public RevLinks toValue(Object pPojo, IValueOwner pOwner) {
      return new RevLinks(pOwner);
    }

    public RevLinks readValue(StructReader pReader, int pLen, IValueOwner pOwner) {
      RevLinks vValue = new RevLinks(pOwner);
      for (int i = pReader.getAsIntDynLength(); i > 0; i--) {
        vValue.fLinks.put(new ORecordId((ORID) pReader.getAsValue()), pReader.getAsString());
      }
      return vValue;
    }
  };
  static final IValueLink.OnLinkedDeletion DEL = IValueLink.OnLinkedDeletion.removeLinkValue;
  static final StructLink<ValueLinkTiny> LINK = new StructLink<ValueLinkTiny>(new ExtendedStructId(242, 2), ValueLinkTiny.class, "tLink").setBidirLink(REVS, DEL);
  static final StructLink<ValueLinkTiny> SLAVE = new StructLink<ValueLinkTiny>(new ExtendedStructId(242, 3), ValueLinkTiny.class, "tSlave").setLinkedIsSlave(true);
  static final StructLink<ValueLinkProps> PROPS = new StructLink<ValueLinkProps>(new ExtendedStructId(242, 4), ValueLinkProps.class, "tProps").setBidirLink(REVS, DEL);
  static final StructLink<ValueLinkPropsBsp> BSP = new StructLink<ValueLinkPropsBsp>(new ExtendedStructId(242, 5), ValueLinkPropsBsp.class, "tBsp").setBidirLink(REVS, DEL);

  /** The reverse links stored in the record pRid. */
  public static Map<ORID, String> revs(IDatabase pDb, ORID pRid) {
    pDb.getLevel1Cache().clear();
    RevLinks vRevs = ((IRecordStruct<?>) pDb.load(pRid)).getRevLinks(REVS);
    return vRevs == null ? Collections.emptyMap() : vRevs.fLinks;
  }

  /** Saves a new record whose value is a link of pStruct to pTarget. */
  static ORID saveLink(IDatabase pDb, StructLink<?> pStruct, Object pTarget) {
    IRecordStruct<IValue<?>> vRec = pDb.newRecord("default");
    vRec.setValue(pStruct.toValue(pTarget, vRec));
    pDb.save(vRec);
    return vRec.getIdentity().copy();
  }

  @Test
  public void testLinkSetsAndRemovesRevLinks() {
    IDatabase vDb = driver().acquireDatabase();
    ORID vTarget = save(vDb, new ValueLong(7L));
    IRecordStruct<IValue<?>> vLinker = vDb.newRecord("default");
    vLinker.setValue(LINK.toValue(vDb.load(vTarget), vLinker));
    vDb.save(vLinker);
    ORID vLinkerId = vLinker.getIdentity().copy();
    assertEquals(singletonMap(vLinkerId, ""), revs(vDb, vTarget));
    vDb.close();

    vDb = driver().acquireDatabase();
    assertTrue(((IRecordStruct<?>) vDb.load(vTarget)).hasLinkers());
    vLinker = vDb.load(vLinkerId);
    assertEquals(vTarget, ((ValueLinkTiny) vLinker.getValue()).getLinkedId());
    vLinker.setValue(new ValueLong(3L));
    vDb.save(vLinker);
    assertEquals(Collections.emptyMap(), revs(vDb, vTarget));
    assertFalse(((IRecordStruct<?>) vDb.load(vTarget)).hasLinkers());
    vDb.close();
  }

  @Test
  public void testRelinkDeleteAndSlave() {
    IDatabase vDb = driver().acquireDatabase();
    ORID vT1 = save(vDb, new ValueLong(1L)), vT2 = save(vDb, new ValueLong(2L));
    ORID vLinker = saveLink(vDb, LINK, vT1);
    IRecordStruct<IValue<?>> vRec = vDb.load(vLinker);
    ((ValueLinkTiny) vRec.getValue()).setLinkedId(vT2);
    vDb.save(vRec);
    assertEquals(Collections.emptyMap(), revs(vDb, vT1));
    assertEquals(singletonMap(vLinker, ""), revs(vDb, vT2));
    vDb.delete((IRecordStruct<?>) vDb.load(vLinker));
    assertEquals(Collections.emptyMap(), revs(vDb, vT2));

    // a slave target goes with its link, when the link is deleted or pointed elsewhere
    ORID vS1 = save(vDb, new ValueLong(3L)), vS2 = save(vDb, new ValueLong(4L));
    ORID vMaster = saveLink(vDb, SLAVE, vS1);
    vRec = vDb.load(vMaster);
    ((ValueLinkTiny) vRec.getValue()).setLinkedId(vS2);
    vDb.save(vRec);
    vDb.getLevel1Cache().clear();
    assertNull(vDb.load(vS1));
    assertNotNull(vDb.load(vS2));
    vDb.delete((IRecordStruct<?>) vDb.load(vMaster));
    vDb.getLevel1Cache().clear();
    assertNull(vDb.load(vS2));
    assertNotNull(vDb.load(vT1));
    assertFalse(vDb.isInTransaction());
    vDb.close();
  }

  @Test
  public void testLinkPropsAndBothSideProps() {
    IDatabase vDb = driver().acquireDatabase();
    ORID vTarget = save(vDb, new ValueLong(7L));
    IRecordStruct<IValue<?>> vRec = vDb.newRecord("default");
    ValueLinkPropsBsp vLink = BSP.toValue(vTarget, vRec);
    vLink.setLinkProperties(new ValueLong(5L));
    vLink.setBothSideProperties(new ValueLong(1L));
    vRec.setValue(vLink);
    vDb.save(vRec);
    ORID vLinker = vRec.getIdentity().copy();
    ORID vPropsLinker = saveLink(vDb, PROPS, vTarget);
    assertEquals(new HashSet<>(Arrays.asList("", "1")), new HashSet<>(revs(vDb, vTarget).values()));
    vDb.close();

    vDb = driver().acquireDatabase();
    vRec = vDb.load(vLinker);
    vLink = (ValueLinkPropsBsp) vRec.getValue();
    assertEquals(5L, vLink.getLinkProperties().getPojo());
    assertEquals(1L, vLink.getBothSideProperties().getPojo());
    // new both-side properties replace the link stored in the target
    vLink.setBothSideProperties(new ValueLong(2L));
    vDb.save(vRec);
    assertEquals("2", revs(vDb, vTarget).get(vLinker));
    IRecordStruct<IValue<?>> vPropsRec = vDb.load(vPropsLinker);
    ((ValueLinkProps) vPropsRec.getValue()).setLinkProperties(new ValueLong(9L));
    vDb.save(vPropsRec);
    vDb.close();

    vDb = driver().acquireDatabase();
    assertEquals(9L, ((ValueLinkProps) vDb.loadValue(vPropsLinker)).getLinkProperties().getPojo());
    assertEquals(2L, ((ValueLinkPropsBsp) vDb.loadValue(vLinker)).getBothSideProperties().getPojo());
    assertEquals(2, revs(vDb, vTarget).size());
    vDb.close();
  }
}
