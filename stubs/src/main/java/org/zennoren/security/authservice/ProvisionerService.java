// Host stand-in: makes or updates the local user of an externally authenticated user, found by its auth service uid;
// a new user gets the backend's default roles.
package org.zennoren.security.authservice;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.ArrayList;

import org.bson.Document;
import org.graylog2.database.MongoConnection;

public class ProvisionerService {
    private final MongoCollection<Document> users;

    @Inject
    public ProvisionerService(MongoConnection mongoConnection) {
        this.users = mongoConnection.getMongoDatabase().getCollection("users");
    }

    public UserDetails provision(UserDetails details) {
        final Document existing = users.find(Filters.eq("auth_service_uid", details.base64AuthServiceUid())).first();
        if (existing != null) {
            users.updateOne(Filters.eq("_id", existing.get("_id")), Updates.combine(Updates.set("email", details.email()),
                    Updates.set("full_name", details.fullName())));
            return details.withDatabaseId(existing.getObjectId("_id").toHexString());
        }
        final Document user = new Document("username", details.username()).append("full_name", details.fullName())
                .append("email", details.email()).append("external", true)
                .append("auth_service_type", details.authServiceType()).append("auth_service_id", details.authServiceId())
                .append("auth_service_uid", details.base64AuthServiceUid()).append("roles", new ArrayList<>(details.defaultRoles()));
        users.insertOne(user);
        return details.withDatabaseId(user.getObjectId("_id").toHexString());
    }
}
