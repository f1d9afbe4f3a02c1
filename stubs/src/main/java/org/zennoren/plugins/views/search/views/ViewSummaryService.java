// Host stand-in: finds the saved views of one kind that a user may read.
package org.zennoren.plugins.views.search.views;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.function.Predicate;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.rest.models.SortOrder;
import org.zennoren.plugins.views.search.permissions.SearchUser;

public class ViewSummaryService {
    public static final String COLLECTION_NAME = "views";

    private final MongoPaginationHelper<ViewSummaryDTO> paginationHelper;

    @Inject
    public ViewSummaryService(MongoCollections mongoCollections) {
        this.paginationHelper = mongoCollections.paginationHelper(mongoCollections.collection(COLLECTION_NAME, ViewSummaryDTO.class));
    }

    /**
     * This stub ignores searchUser, unlike the host class, which also leaves out the views that
     * the user may not read.
     */
    public PaginatedList<ViewSummaryDTO> searchPaginatedByType(SearchUser searchUser, ViewDTO.Type type, Bson query,
                                                               Predicate<ViewSummaryDTO> filter, SortOrder order,
                                                               String sortField, int page, int perPage) {
        return paginationHelper.filter(Filters.and(Filters.eq("type", type.name()), query))
                .sort(order.toBsonSort(sortField)).perPage(perPage).page(page, filter);
    }
}
