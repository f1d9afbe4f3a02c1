// Host stand-in: a stream built from its stored fields, as saved into the "streams" collection.
package org.graylog2.streams;

import java.util.Collection;
import java.util.Map;

import org.bson.types.ObjectId;
import org.graylog2.indexer.IndexSet;
import org.graylog2.plugin.streams.Stream;

/** Stream rules and outputs are not kept by this host's streams; the index set is named in the fields. */
public class StreamImpl implements Stream {
    private final ObjectId id;
    private final Map<String, Object> fields;
    private final IndexSet indexSet;

    public StreamImpl(ObjectId id, Map<String, Object> fields, Collection<?> streamRules, Collection<?> outputs, IndexSet indexSet) {
        this.id = id;
        this.fields = fields;
        this.indexSet = indexSet;
    }

    @Override
    public String getId() {
        return id.toHexString();
    }

    @Override
    public String getTitle() {
        return (String) fields.get("title");
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public IndexSet getIndexSet() {
        return indexSet;
    }
}
