/*
 * Read-side access to the "reports" MongoDB collection, the same collection ReportServiceImpl
 * writes to. The constructor binds a typed collection and a pagination helper over it.
 * findPaginated feeds page size, sort, query filter and collation into that helper before asking
 * for one page. count and streamAll work on the whole collection with no filter.
 */
package org.zennoren.plugins.report.api;

import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationCaseFirst;

import jakarta.inject.Inject;

import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;

public class PaginatedReportService {

    private static final String COLLECTION_NAME = "reports";

    private final MongoCollection<ReportConfiguration> db;
    private final MongoPaginationHelper<ReportConfiguration> pagination;

    @Inject
    public PaginatedReportService(MongoCollections mongoCollections) {
        this.db = mongoCollections.collection(COLLECTION_NAME, ReportConfiguration.class);
        this.pagination = mongoCollections.paginationHelper(db);
    }

    public long count() {
        return this.db.countDocuments();
    }

    public PaginatedList<ReportConfiguration> findPaginated(SearchUser searchUser,
                                                            Bson searchQuery,
                                                            Predicate<ReportConfiguration> filter,
                                                            int page,
                                                            int perPage,
                                                            String sortField,
                                                            SortOrder order) {

        // An English locale with uppercase first means values that differ only by case sort with
        // the uppercase one first, e.g. "Alpha" before "alpha".
        final Collation upperFirstCollation = Collation.builder()
                .locale("en")
                .collationCaseFirst(CollationCaseFirst.UPPER)
                .build();

        // The Bson query narrows documents in the database; the predicate goes to page() together
        // with the page number for further filtering of the results.
        return this.pagination
                .perPage(perPage)
                .sort(order.toBsonSort(sortField))
                .filter(searchQuery)
                .collation(upperFirstCollation)
                .page(page, filter);
    }

    public Stream<ReportConfiguration> streamAll() {
        return MongoUtils.stream(db.find());
    }
}
