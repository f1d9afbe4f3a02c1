// Host stand-in: reads and writes messages in the search cluster stand-in.
package org.graylog2.indexer.messages;

import com.google.common.collect.ImmutableList;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.bson.Document;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.plugin.Message;
import org.graylog2.standin.SearchCluster;
import org.joda.time.DateTime;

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

    /**
     * Writes each message under its id into the active write index of its index set; times are stored as dates.
     * System traffic is not counted apart here.
     */
    public IndexingResults bulkIndex(List<MessageWithIndex> messages, boolean isSystemTraffic) {
        final ImmutableList.Builder<IndexingError> errors = ImmutableList.builder();
        for (MessageWithIndex message : messages) {
            final Document document = new Document();
            message.message().getFields().forEach((name, value) -> document.put(name, value instanceof DateTime time ? time.toDate() : value));
            errors.addAll(searchCluster.index(message.indexSet().getActiveWriteIndex(), List.of(document)));
        }
        return new IndexingResults(errors.build());
    }

    /**
     * The messages of the indices in batches of at most batchSize, read as they are iterated: index by index in the
     * given order, by id within one. Only messages in one of the streams are read (every message when streams is
     * empty); with slices above 1 only those of the slice, the messages whose id hashes to it modulo slices.
     */
    public Iterable<List<ResultMessage>> scroll(Collection<String> indices, Set<String> streams, int batchSize,
                                                int slices, @Nullable Integer slice) {
        return searchCluster.scroll(indices, streams.isEmpty() ? Filters.empty() : Filters.in("streams", streams), batchSize,
                document -> slices <= 1 || slice == null || Math.floorMod(String.valueOf(document.get("_id")).hashCode(), slices) == slice,
                (index, document) -> new ResultMessage(new Message(new LinkedHashMap<>(document)), index));
    }
}
