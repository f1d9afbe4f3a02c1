// Host stand-in: the searches of the "searches" collection as a user may see them: those the user owns, and those
// of a view the user may read.
package org.zennoren.plugins.views.search;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Optional;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewSummaryService;

/**
 * Gives a search to its owner or a reader of a view naming it in search_id; a null or malformed id
 * gives empty.
 */
public class SearchDomain {
    public static final String COLLECTION_NAME = "searches";

    private final MongoCollection<Search> searches;
    private final MongoCollection<ViewDTO> views;

    @Inject
    public SearchDomain(MongoCollections mongoCollections) {
        this.searches = mongoCollections.collection(COLLECTION_NAME, Search.class);
        this.views = mongoCollections.collection(ViewSummaryService.COLLECTION_NAME, ViewDTO.class);
    }

    public Optional<Search> getForUser(String id, SearchUser searchUser) {
        if (id == null || !ObjectId.isValid(id)) {
            return Optional.empty();
        }
        return Optional.ofNullable(searches.find(Filters.eq("_id", new ObjectId(id))).first())
                .filter(search -> searchUser.username().equals(search.owner())
                        || views.find(Filters.eq("search_id", id)).into(new ArrayList<>()).stream().anyMatch(searchUser::canReadView));
    }
}
