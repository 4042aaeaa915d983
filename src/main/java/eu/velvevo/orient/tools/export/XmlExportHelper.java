package eu.velvevo.orient.tools.export;

import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Writes records of a database to a stream as UTF-8 XML: struct records as nested values, other
 * records as their JSON text.
 */
public class XmlExportHelper implements IValueVisitor {

  protected Writer fWriter;
  /** Attributes added for the next startElement. */
  protected StringBuilder fAttributes = new StringBuilder();
  protected int fDepth;
  /** Value whose children are being written. */
  protected IValue<?> fOpenedValue;
  protected boolean fHasChildren;

  public XmlExportHelper(OutputStream pOut) {
    fWriter = new OutputStreamWriter(pOut, StandardCharsets.UTF_8);
    write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
  }

  public void addAttribute(String pName, String pValue) {
    fAttributes.append(' ').append(pName).append("=\"").append(escape(pValue)).append('"');
  }

  public void startElement(String pName) {
    write("<" + pName + fAttributes + ">");
    fAttributes.setLength(0);
    fDepth++;
  }

  /** The stream is flushed when the outermost element ends. */
  public void endElement(String pName) {
    write("</" + pName + ">");
    if (--fDepth == 0) {
      try {
        fWriter.flush();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /** A record element holding the values of the record (main value, then reverse links). */
  public void exportRecordStruct(IRecordStruct<?> pRecord) {
    addAttribute("rid", pRecord.getIdentity().toString());
    addAttribute("version", String.valueOf(pRecord.getVersion()));
    startElement("record");
    ((IRecordStruct.IRecordStructInternal)pRecord).accept(this);
    endElement("record");
  }

  public void exportRecord(ORecordInternal<?> pRecord) {
    addAttribute("rid", pRecord.getIdentity().toString());
    addAttribute("version", String.valueOf(pRecord.getVersion()));
    addAttribute("type", String.valueOf((char)pRecord.getRecordType()));
    startElement("record");
    write(escape(pRecord.toJSON()));
    endElement("record");
  }

  /** Marks a reference that gave no record. */
  public void exportNullRecord(String pRef) {
    addAttribute("ref", pRef);
    startElement("nullRecord");
    endElement("nullRecord");
  }

  /** Exports the records of a cluster from the pOffset-th one, at most pLimit of them (all if negative). */
  public void exportCluster(IDatabase pDb, String pCluster, int pOffset, int pLimit) {
    addAttribute("name", pCluster);
    addAttribute("offset", String.valueOf(pOffset));
    addAttribute("limit", String.valueOf(pLimit));
    startElement("cluster");
    ORecordIteratorCluster<ORecordInternal<?>> vIt = pDb.browseCluster(pCluster);
    int vIdx = 0;
    while (vIt.hasNext() && (pLimit < 0 || vIdx < pOffset + pLimit)) {
      ORecordInternal<?> vRecord = vIt.next();
      if (vIdx++ < pOffset) continue;
      if (vRecord instanceof IRecordStruct) exportRecordStruct((IRecordStruct<?>)vRecord);
      else exportRecord(vRecord);
    }
    endElement("cluster");
  }

  /**
   * Writes a value element, then visits the value again to write its children inside it (the
   * entries of a map each with its key). A value without children gets its pojo as text: a blob
   * its length, reverse links the ids of the records they come from.
   */
  @Override
  public Result visitValue(IValue<?> pValue) {
    if (pValue == fOpenedValue) return Result.gotoNext;
    IValue<?> vParent = fOpenedValue;
    addAttribute("struct", pValue.getStruct().getStructName());
    startElement("value");
    fOpenedValue = pValue;
    fHasChildren = false;
    if (pValue instanceof Map) {
      for (Map.Entry<?, ?> vEntry : ((Map<?, ?>) pValue).entrySet()) {
        Object vKey = vEntry.getKey();
        addAttribute("key", String.valueOf(vKey instanceof IValue ? ((IValue<?>) vKey).getPojo() : vKey));
        visitValue((IValue<?>) vEntry.getValue());
      }
    } else pValue.accept(this);
    Object vPojo = fHasChildren ? null : pValue.getPojo();
    if (vPojo instanceof ValueBlob) vPojo = ((ValueBlob) vPojo).getLength();
    else if (vPojo != null && pValue instanceof IValueRevLinks) vPojo = ((Collection<ILink>) vPojo).stream().map(ILink::getLinkerId).collect(Collectors.toList());
    if (vPojo != null) write(escape(vPojo.toString()));
    fOpenedValue = vParent;
    fHasChildren = true;
    endElement("value");
    return Result.skipChildren;
  }

  protected void write(String pText) {
    try {
      fWriter.write(pText);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  protected static String escape(String pText) {
    StringBuilder vBuf = new StringBuilder(pText.length() + 16);
    for (int i = 0; i < pText.length(); i++) {
      char vChar = pText.charAt(i);
      switch (vChar) {
        case '<': vBuf.append("&lt;"); break;
        case '>': vBuf.append("&gt;"); break;
        case '&': vBuf.append("&amp;"); break;
        case '"': vBuf.append("&quot;"); break;
        default: vBuf.append(vChar);
      }
    }
    return vBuf.toString();
  }
}
