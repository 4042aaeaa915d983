package eu.velvevo.orient.manager.index;

import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordListener;
import com.orientechnologies.orient.core.serialization.OMemoryStream;
import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;
import com.orientechnologies.orient.core.type.tree.provider.OMVRBTreeEntryDataProvider;
import com.orientechnologies.orient.core.type.tree.provider.OMVRBTreeMapEntryProvider;
import com.orientechnologies.orient.core.type.tree.provider.OMVRBTreeMapProvider;

import java.io.IOException;

/**
 * Tree provider writing straight to the storage; it keeps the serializers it was given instead of
 * looking up the names stored in the tree record, and new nodes report their identity once saved.
 */
public class OTreeDataProv<K, V> extends OMVRBTreeMapProvider<K, V> {

  public OTreeDataProv(OStorageLocal pStorage, String pClusterName, OStreamSerializer pKeySerializer, OStreamSerializer pValueSerializer) {
    super(pStorage, pClusterName, pKeySerializer, pValueSerializer);
  }

  public OTreeDataProv(OStorageLocal pStorage, String pClusterName, ORecordId pRid, OStreamSerializer pKeySerializer, OStreamSerializer pValueSerializer) {
    super(pStorage, pClusterName, pRid);
    keySerializer = pKeySerializer;
    valueSerializer = pValueSerializer;
  }

  @Override
  protected void serializerFromStream(OMemoryStream pStream) throws IOException {
    // The stored names are skipped: own serializers are not known to the orient factory.
    pStream.getAsString();
    pStream.getAsString();
  }

  @Override
  public OMVRBTreeEntryDataProvider<K, V> createEntry() {
    return new OMVRBTreeMapEntryProvider<K, V>(this) {
      @Override
      protected void save(OStorage pStorage) {
        boolean vNew = getIdentity().isNew();
        super.save(pStorage);
        // Written straight to the storage, the record does not signal its new identity: the tree node
        // is told here, so its parent, children and the tree root point to it.
        if (vNew) onEvent(record, ORecordListener.EVENT.IDENTITY_CHANGED);
      }
    };
  }
}
