// Host stand-in: reads and writes messages in the search cluster stand-in.
package org.graylog2.indexer.messages;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bson.Document;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.plugin.Message;
import org.graylog2.standin.SearchCluster;

public class Messages {
    private final SearchCluster searchCluster;

    @Inject
    public Messages(SearchCluster searchCluster) {
        this.searchCluster = searchCluster;
    }

    public Optional<ResultMessage> get(String messageId, String index) {
        return searchCluster.get(index, messageId).map(document -> new ResultMessage(new Message(document), index));
    }

    /** The messages with these ids in every message index. */
    public List<ResultMessage> getAll(Collection<String> messageIds) {
        return searchCluster.find(SearchCluster.MESSAGE_INDEX_PREFIX, Filters.in("_id", messageIds)).stream()
                .map(found -> new ResultMessage(new Message(found.getValue()), found.getKey())).toList();
    }

    /** Writes each document under its "_id" into the index. */
    public IndexingResults bulkIndex(String index, List<Map<String, Object>> documents) {
        return new IndexingResults(searchCluster.index(index, documents.stream().map(Document::new).toList()));
    }
}
