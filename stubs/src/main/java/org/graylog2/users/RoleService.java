// Host stand-in: the roles in the "roles" collection ({name, description, permissions}).
package org.graylog2.users;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.List;

import org.bson.Document;
import org.graylog2.database.MongoConnection;

public class RoleService {
    private final MongoCollection<Document> roles;

    @Inject
    public RoleService(MongoConnection mongoConnection) {
        this.roles = mongoConnection.getMongoDatabase().getCollection("roles");
    }

    /** The built-in "Reader" role, created on first use. */
    public String getReaderRoleObjectId() {
        Document reader = roles.find(Filters.eq("name", "Reader")).first();
        if (reader == null) {
            reader = new Document("name", "Reader").append("description", "Grants basic permissions")
                    .append("permissions", List.of()).append("read_only", true);
            roles.insertOne(reader);
        }
        return reader.getObjectId("_id").toHexString();
    }
}
