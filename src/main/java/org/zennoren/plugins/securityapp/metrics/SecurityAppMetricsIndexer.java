/*
 * Writes one metric map at a time as a document into a fixed index through bulkIndex, adding a
 * random id and the current time.
 */
package org.zennoren.plugins.securityapp.metrics;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.graylog2.indexer.messages.Messages;

/**
 * Writes the security app's metrics into the index of its metrics stream.
 */
public class SecurityAppMetricsIndexer {
    public static final String INDEX_NAME = "gl-security-investigations-metrics_0";

    private final Messages messages;

    public SecurityAppMetricsIndexer(Messages messages) {
        this.messages = messages;
    }

    /**
     * The map is copied first, so the caller's map is left as it was; any "_id" or "timestamp"
     * keys in the metric are overwritten by the added values.
     */
    public void index(Map<String, Object> metric) {
        final Map<String, Object> document = new HashMap<>(metric);
        document.put("_id", UUID.randomUUID().toString());
        document.put("timestamp", new Date());
        messages.bulkIndex(INDEX_NAME, List.of(document));
    }
}
