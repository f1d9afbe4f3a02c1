// Host stand-in: the start page's recent activities, kept in the "recent_activity" collection.
package org.zennoren.plugins.views.startpage.recentActivities;

import jakarta.inject.Inject;

import java.util.Date;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.zennoren.grn.GRNType;
import org.zennoren.plugins.views.search.permissions.SearchUser;

public class RecentActivityService {
    private final com.mongodb.client.MongoCollection<Document> activities;

    @Inject
    public RecentActivityService(MongoConnection mongoConnection) {
        this.activities = mongoConnection.getMongoDatabase().getCollection("recent_activity");
    }

    public void create(String id, GRNType type, SearchUser user) {
        record("create", id, type, null, user);
    }

    public void update(String id, GRNType type, SearchUser user) {
        record("update", id, type, null, user);
    }

    public void delete(String id, GRNType type, String title, SearchUser user) {
        record("delete", id, type, title, user);
    }

    private void record(String activity, String id, GRNType type, String title, SearchUser user) {
        activities.insertOne(new Document("activity_type", activity).append("item_grn", type.toGRN(id))
                .append("item_title", title).append("user_name", user.username()).append("timestamp", new Date()));
    }
}
