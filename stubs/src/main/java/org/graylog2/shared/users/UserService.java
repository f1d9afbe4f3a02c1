// Host stand-in: the host's users: the root user from the settings (id "local:<name>", every permission) and those of
// the "users" collection ({username, password, full_name, email, timezone, roles: [role ids]}) with their roles' permissions.
package org.graylog2.shared.users;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.database.users.User;
import org.graylog2.standin.HostConfiguration;
import org.graylog2.users.UserImpl;
import org.joda.time.DateTimeZone;

public class UserService {
    private final HostConfiguration configuration;
    private final MongoCollection<Document> users;
    private final MongoCollection<Document> roles;

    @Inject
    public UserService(HostConfiguration configuration, MongoConnection mongoConnection) {
        this.configuration = configuration;
        this.users = mongoConnection.getMongoDatabase().getCollection("users");
        this.roles = mongoConnection.getMongoDatabase().getCollection("roles");
    }

    private User root() {
        return new UserImpl("local:" + configuration.getRootUsername(), configuration.getRootUsername(), "Administrator", null, List.of("*"), DateTimeZone.UTC);
    }

    public User loadById(String id) {
        if (root().getId().equals(id)) {
            return root();
        }
        return id != null && ObjectId.isValid(id) ? user(users.find(Filters.eq("_id", new ObjectId(id))).first()) : null;
    }

    public User load(String username) {
        return configuration.getRootUsername().equals(username) ? root() : user(users.find(Filters.eq("username", username)).first());
    }

    /** The user that an authentication service made for this uid. */
    public Optional<User> loadByAuthServiceUid(String base64AuthServiceUid) {
        return Optional.ofNullable(user(users.find(Filters.eq("auth_service_uid", base64AuthServiceUid)).first()));
    }

    public List<User> loadAll() {
        final List<User> all = new ArrayList<>(List.of(root()));
        users.find().forEach(document -> all.add(user(document)));
        return all;
    }

    /** The user of a "users" document, with its roles' permissions; null for none. */
    public User user(Document document) {
        if (document == null) {
            return null;
        }
        final List<ObjectId> roleIds = document.getList("roles", String.class, List.of()).stream()
                .filter(ObjectId::isValid).map(ObjectId::new).toList();
        // Only the roles' permissions count here, and a permissions list in the user's own
        // document is ignored; Graylog's users also carry their own permissions.
        final List<String> permissions = new ArrayList<>();
        roles.find(Filters.in("_id", roleIds)).forEach(role -> permissions.addAll(role.getList("permissions", String.class, List.of())));
        return new UserImpl(document.getObjectId("_id").toHexString(), document.getString("username"),
                document.getString("full_name"), document.getString("email"), permissions,
                DateTimeZone.forID(document.get("timezone", "UTC")));
    }
}
