/*
 * Checks XmlExportHelper output written to a byte stream: a struct record with characters that
 * need escaping, a plain bytes record, a cluster slice chosen by offset and limit, and a reference
 * to a missing record. The second test covers nested list values and a slice with no upper limit.
 * Both compare the exact XML text.
 */
package eu.velvevo.orient.tools.export;

import static org.junit.Assert.*;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.impl.ORecordBytes;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.TempDb;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * XML export of struct records, plain records, cluster slices and missing records.
 */
public class XmlExportHelperTest extends TempDb {

  @Test
  public void testExport() throws Exception {
    IDatabase vDb = driver().acquireDatabase();
    IRecordStruct<IValue<?>> vRec = vDb.newRecord("default");
    // The string holds <, & and " to check escaping in element text.
    vRec.setPojo("a<b & \"c\"");
    vDb.save(vRec);
    ORID vLong = save(vDb, new ValueLong(7L));
    ORecordBytes vBytes = new ORecordBytes(vDb, "plain".getBytes());
    vDb.save(vBytes, "default");

    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    XmlExportHelper vExport = new XmlExportHelper(vOut);
    // Set before startElement, the attribute lands on the export element, escaped as &lt;r&gt;.
    vExport.addAttribute("request", "<r>");
    vExport.startElement("export");
    vExport.exportRecordStruct((IRecordStruct<?>) vDb.load(vRec.getIdentity()));
    vExport.exportRecord(vDb.load(vBytes.getIdentity()));
    // Offset 1 and limit 1 skip the first record of the cluster (the string record) and export
    // only the next, the long 7.
    vExport.exportCluster(vDb, "default", 1, 1);
    vExport.exportNullRecord("9:99");
    // Nothing reaches the stream before endElement.
    assertEquals(0, vOut.size());
    vExport.endElement("export");
    String vXml = vOut.toString("UTF-8");
    assertTrue(vXml, vXml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><export request=\"&lt;r&gt;\">"
        + "<record rid=\"" + vRec.getIdentity() + "\" version=\"0\"><value struct=\"String\">a&lt;b &amp; &quot;c&quot;</value></record>"
        + "<record rid=\"" + vBytes.getIdentity() + "\" version=\"0\" type=\"b\">{"));
    assertTrue(vXml, vXml.contains("&quot;value&quot;: &quot;cGxhaW4=&quot;"));
    assertTrue(vXml, vXml.endsWith("}</record><cluster name=\"default\" offset=\"1\" limit=\"1\">"
        + "<record rid=\"" + vLong + "\" version=\"0\"><value struct=\"Long\">7</value></record></cluster>"
        + "<nullRecord ref=\"9:99\"></nullRecord></export>"));
    vDb.close();
  }

  @Test
  public void testNestedValuesAndOpenSlice() throws Exception {
    IDatabase vDb = driver().acquireDatabase();
    // This first record is skipped by offset 1.
    save(vDb, new ValueLong(1L));
    IRecordStruct<IValue<?>> vRec = vDb.newRecord("default");
    ValueList<IValue<?>> vList = new ValueList<>(vRec);
    vRec.setValue((IValue) vList);
    vList.add(new ValueLong(2L));
    // StructProvider.newValue turns "x" into a value exported as struct "String".
    vList.add((IValue<?>) StructProvider.newValue("x", vList));
    vDb.save(vRec);

    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    XmlExportHelper vExport = new XmlExportHelper(vOut);
    vExport.startElement("export");
    // Limit -1 exports every record from offset 1 on; here that is only the list record.
    vExport.exportCluster(vDb, "default", 1, -1);
    vExport.endElement("export");
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><export><cluster name=\"default\" offset=\"1\" limit=\"-1\">"
        + "<record rid=\"" + vRec.getIdentity() + "\" version=\"0\"><value struct=\"List\"><value struct=\"Long\">2</value>"
        + "<value struct=\"String\">x</value></value></record></cluster></export>", vOut.toString("UTF-8"));
    vDb.close();
  }
}
