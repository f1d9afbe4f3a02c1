// Host stand-in: pages through a typed collection with a filter, a sort and an optional access check.
package org.graylog2.database.pagination;

import com.google.common.primitives.Ints;
import com.mongodb.client.model.Collation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.PaginatedList;

public class MongoPaginationHelper<T> {
    private final MongoCollection<T> collection;
    private final Bson filter;
    private final Bson grandTotalFilter;
    private final Bson sort;
    private final Bson projection;
    private final int perPage;
    private final boolean includeGrandTotal;
    private final Collation collation;

    public MongoPaginationHelper(MongoCollection<T> collection) {
        this(collection, new Document(), new Document(), new Document(), null, 0, false, null);
    }

    private MongoPaginationHelper(MongoCollection<T> collection, Bson filter, Bson grandTotalFilter, Bson sort,
                                  Bson projection, int perPage, boolean includeGrandTotal, Collation collation) {
        this.collection = collection;
        this.filter = filter;
        this.grandTotalFilter = grandTotalFilter;
        this.sort = sort;
        this.projection = projection;
        this.perPage = perPage;
        this.includeGrandTotal = includeGrandTotal;
        this.collation = collation;
    }

    public MongoPaginationHelper<T> filter(Bson filter) {
        return new MongoPaginationHelper<>(collection, filter, grandTotalFilter, sort, projection, perPage, includeGrandTotal, collation);
    }

    public MongoPaginationHelper<T> grandTotalFilter(Bson grandTotalFilter) {
        return new MongoPaginationHelper<>(collection, filter, grandTotalFilter, sort, projection, perPage, true, collation);
    }

    public MongoPaginationHelper<T> sort(Bson sort) {
        return new MongoPaginationHelper<>(collection, filter, grandTotalFilter, sort, projection, perPage, includeGrandTotal, collation);
    }

    /** Leaves out or keeps fields of the read entries. */
    public MongoPaginationHelper<T> projection(Bson projection) {
        return new MongoPaginationHelper<>(collection, filter, grandTotalFilter, sort, projection, perPage, includeGrandTotal, collation);
    }

    /** 0 puts every entry on one page. */
    public MongoPaginationHelper<T> perPage(int perPage) {
        return new MongoPaginationHelper<>(collection, filter, grandTotalFilter, sort, projection, perPage, includeGrandTotal, collation);
    }

    public MongoPaginationHelper<T> includeGrandTotal(boolean includeGrandTotal) {
        return new MongoPaginationHelper<>(collection, filter, grandTotalFilter, sort, projection, perPage, includeGrandTotal, collation);
    }

    /** How the sort compares text. */
    public MongoPaginationHelper<T> collation(Collation collation) {
        return new MongoPaginationHelper<>(collection, filter, grandTotalFilter, sort, projection, perPage, includeGrandTotal, collation);
    }

    public PaginatedList<T> page(int page) {
        final int total = Ints.saturatedCast(collection.countDocuments(filter));
        final List<T> entries = collection.find(filter).projection(projection).sort(sort).collation(collation)
                .skip(perPage > 0 ? perPage * Math.max(0, page - 1) : 0)
                .limit(perPage)
                .into(new ArrayList<>());
        return new PaginatedList<>(entries, total, page, perPage, grandTotal());
    }

    /** Only entries that pass the access check are counted and paged. */
    public PaginatedList<T> page(int page, Predicate<T> accessFilter) {
        final List<T> permitted = collection.find(filter).projection(projection).sort(sort).collation(collation).into(new ArrayList<>()).stream()
                .filter(accessFilter).toList();
        final List<T> entries = perPage > 0
                ? permitted.stream().skip((long) perPage * Math.max(0, page - 1)).limit(perPage).toList()
                : permitted;
        return new PaginatedList<>(entries, permitted.size(), page, perPage, grandTotal());
    }

    private Long grandTotal() {
        return includeGrandTotal ? collection.countDocuments(grandTotalFilter) : null;
    }
}
