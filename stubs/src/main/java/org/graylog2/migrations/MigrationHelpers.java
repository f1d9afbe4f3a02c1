// Host stand-in: idempotent helpers for migrations that create built-in roles and users.
package org.graylog2.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.standin.HostRealm;

public class MigrationHelpers {
    private final MongoCollection<Document> roles;
    private final MongoCollection<Document> users;

    @Inject
    public MigrationHelpers(MongoConnection mongoConnection) {
        this.roles = mongoConnection.getMongoDatabase().getCollection("roles");
        this.users = mongoConnection.getMongoDatabase().getCollection("users");
    }

    /** Creates the read-only role, or sets the permissions of the one that exists; returns its id. */
    public String ensureBuiltinRole(String name, String description, Set<String> permissions) {
        final Document existing = roles.find(Filters.eq("name", name)).first();
        if (existing != null) {
            roles.updateOne(Filters.eq("_id", existing.getObjectId("_id")), Updates.set("permissions", List.copyOf(permissions)));
            return existing.getObjectId("_id").toHexString();
        }
        final Document role = new Document("name", name).append("description", description)
                .append("permissions", List.copyOf(permissions)).append("read_only", true);
        roles.insertOne(role);
        return role.getObjectId("_id").toHexString();
    }

    /** Creates the user, not a service account, unless one with the name exists; returns its id. */
    public String ensureUser(String username, String password, String firstName, String lastName, String email,
                             Set<String> roleIds) {
        return ensureUser(username, password, firstName, lastName, email, roleIds, false);
    }

    /** Creates the user unless one with the name exists; returns its id. */
    public String ensureUser(String username, String password, String firstName, String lastName, String email,
                             Set<String> roleIds, boolean isServiceAccount) {
        final Document existing = users.find(Filters.eq("username", username)).first();
        if (existing != null) {
            return existing.getObjectId("_id").toHexString();
        }
        final Document user = new Document("username", username).append("password", HostRealm.hash(password))
                .append("first_name", firstName).append("last_name", lastName).append("email", email)
                .append("roles", List.copyOf(roleIds)).append("service_account", isServiceAccount);
        users.insertOne(user);
        return user.getObjectId("_id").toHexString();
    }
}
