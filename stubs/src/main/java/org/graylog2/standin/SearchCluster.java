// Host stand-in: the search cluster. Each index is a MongoDB collection of documents (under "_id"); a query string
// is matched with Lucene's own query parser against each document's fields; writes replace documents by id. The
// views' searches read the "messages" collection, each message's time in its "timestamp" field.
package org.graylog2.standin;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.mongodb.MongoException;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.memory.MemoryIndex;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoConnection;
import org.graylog2.indexer.messages.IndexingError;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Singleton
public class SearchCluster {
    public static final String MESSAGE_INDEX_PREFIX = "graylog_";
    public static final String EVENT_INDEX_PREFIX = "gl-events_";
    public static final String SYSTEM_EVENT_INDEX_PREFIX = "gl-system-events_";
    public static final String MESSAGES = "messages";
    public static final String TIMESTAMP = "timestamp";

    /** The cluster's own way of writing a message time, beside ISO 8601. */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZoneUTC();

    private final MongoDatabase database;
    /** As in the cluster's index mapping, "message" and "full_message" are text, every other field a keyword. */
    private final Analyzer analyzer = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(),
            Map.of("message", new StandardAnalyzer(), "full_message", new StandardAnalyzer()));

    @Inject
    public SearchCluster(MongoConnection mongoConnection) {
        this.database = mongoConnection.getMongoDatabase();
    }

    /** The indices whose names start with the prefix, oldest first. */
    public List<String> indices(String prefix) {
        return database.listCollectionNames().into(new ArrayList<>()).stream().filter(name -> name.startsWith(prefix)).sorted().toList();
    }

    public Optional<Document> get(String index, String id) {
        return Optional.ofNullable(database.getCollection(index).find(Filters.eq("_id", id)).first());
    }

    /** The documents matching the filter in the indices of the prefix, each with its index. */
    public List<Map.Entry<String, Document>> find(String indexPrefix, Bson filter) {
        final List<Map.Entry<String, Document>> found = new ArrayList<>();
        for (String index : indices(indexPrefix)) {
            database.getCollection(index).find(filter).forEach(document -> found.add(Map.entry(index, document)));
        }
        return found;
    }

    /** The messages whose time lies in the range (both ends included) and that match the query, newest first. */
    public List<Document> messages(DateTime from, DateTime to, String queryString) {
        final Predicate<Document> matcher = matcher(queryString);
        final List<Map.Entry<DateTime, Document>> found = new ArrayList<>();
        for (Document message : database.getCollection(MESSAGES).find()) {
            final DateTime timestamp = timestamp(message.get(TIMESTAMP));
            if (timestamp != null && !timestamp.isBefore(from) && !timestamp.isAfter(to) && matcher.test(message)) {
                found.add(Map.entry(timestamp, message));
            }
        }
        // Each message's time, read once above, orders them.
        found.sort(Map.Entry.<DateTime, Document>comparingByKey().reversed());
        final List<Document> messages = new ArrayList<>(found.size());
        found.forEach(entry -> messages.add(entry.getValue()));
        return messages;
    }

    /** A message time kept as a date, as milliseconds or as text; null when it is none of these. */
    public static DateTime timestamp(Object value) {
        if (value instanceof Date date) {
            return new DateTime(date, DateTimeZone.UTC);
        } else if (value instanceof Number millis) {
            return new DateTime(millis.longValue(), DateTimeZone.UTC);
        } else if (value instanceof String text) {
            try {
                return TIMESTAMP_FORMAT.parseDateTime(text);
            } catch (IllegalArgumentException notClusterFormat) {
                try {
                    return DateTime.parse(text).withZone(DateTimeZone.UTC);
                } catch (IllegalArgumentException notIso) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The value at a dotted path of nested documents, or null. */
    public static Object valueAt(Map<String, Object> document, String path) {
        Object value = document;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    /**
     * Tells the documents that match the query, for one search: a blank query or "*" matches every document; another
     * is parsed once, when the first document is tested, and an invalid one throws then.
     */
    public Predicate<Document> matcher(String queryString) {
        if (queryString == null || queryString.isBlank() || queryString.trim().equals("*")) {
            return document -> true;
        }
        final Supplier<Query> query = Suppliers.memoize(() -> {
            try {
                return withMatchAll(new QueryParser("message", analyzer).parse(queryString));
            } catch (ParseException e) {
                throw new IllegalArgumentException("Invalid query: " + queryString, e);
            }
        });
        return document -> {
            final MemoryIndex memoryIndex = new MemoryIndex();
            addFields(memoryIndex, "", document);
            return memoryIndex.search(query.get()) > 0.0f;
        };
    }

    /** A boolean query of only negative clauses matches everything else, as the cluster's query strings do. */
    private static Query withMatchAll(Query query) {
        if (!(query instanceof BooleanQuery booleanQuery)) {
            return query;
        }
        final BooleanQuery.Builder builder = new BooleanQuery.Builder();
        boolean onlyNegative = true;
        for (BooleanClause clause : booleanQuery.clauses()) {
            builder.add(withMatchAll(clause.getQuery()), clause.getOccur());
            onlyNegative &= clause.getOccur() == BooleanClause.Occur.MUST_NOT;
        }
        if (onlyNegative) {
            builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return builder.build();
    }

    private void addFields(MemoryIndex memoryIndex, String prefix, Map<String, Object> fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            final String name = prefix + (field.getKey().equals("_id") ? "id" : field.getKey());
            final Object value = field.getValue();
            if (value instanceof Map<?, ?> nested) {
                @SuppressWarnings("unchecked") final Map<String, Object> nestedFields = (Map<String, Object>) nested;
                addFields(memoryIndex, name + ".", nestedFields);
            } else if (value instanceof Collection<?> values) {
                values.forEach(element -> memoryIndex.addField(name, String.valueOf(element), analyzer));
            } else if (value != null) {
                memoryIndex.addField(name, String.valueOf(value), analyzer);
            }
        }
    }

    /** Writes each document under its "_id"; a refused write is an error of that document. */
    public ImmutableList<IndexingError> index(String index, List<Document> documents) {
        final ImmutableList.Builder<IndexingError> errors = ImmutableList.builder();
        for (Document document : documents) {
            try {
                database.getCollection(index).replaceOne(Filters.eq("_id", document.get("_id")), document, new ReplaceOptions().upsert(true));
            } catch (MongoException e) {
                errors.add(new IndexingError(index, String.valueOf(document.get("_id")), e.getMessage()));
            }
        }
        return errors.build();
    }

    /**
     * The documents of the indices that match the filter and the predicate, in batches of at most batchSize, each
     * document made into a result with its index. They are read as the batches are iterated: index by index in the
     * given order, by id within one.
     */
    public <T> Iterable<List<T>> scroll(Collection<String> indices, Bson filter, int batchSize, Predicate<Document> predicate,
                                        BiFunction<String, Document, T> result) {
        if (batchSize < 1) {
            throw new IllegalArgumentException("Batch size must be at least 1, not " + batchSize);
        }
        return () -> new Iterator<>() {
            private final Iterator<String> remainingIndices = List.copyOf(indices).iterator();
            private String index;
            private MongoCursor<Document> cursor;
            private List<T> next;

            @Override
            public boolean hasNext() {
                if (next == null) {
                    final List<T> batch = new ArrayList<>();
                    while (batch.size() < batchSize && advance()) {
                        final Document document = cursor.next();
                        if (predicate.test(document)) {
                            batch.add(result.apply(index, document));
                        }
                    }
                    next = batch.isEmpty() ? null : batch;
                }
                return next != null;
            }

            /** Whether a document is left, opening the next index's documents once one is read out. */
            private boolean advance() {
                while (cursor == null || !cursor.hasNext()) {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    if (!remainingIndices.hasNext()) {
                        return false;
                    }
                    index = remainingIndices.next();
                    cursor = database.getCollection(index).find(filter).sort(Sorts.ascending("_id")).iterator();
                }
                return true;
            }

            @Override
            public List<T> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                final List<T> batch = next;
                next = null;
                return batch;
            }
        };
    }
}
