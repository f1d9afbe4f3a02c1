// Host stand-in: the system notifications in the "notifications" collection, one per type and key.
package org.graylog2.notifications;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.Locale;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoConnection;

public class NotificationService {
    public static final String COLLECTION_NAME = "notifications";

    private final MongoCollection<Document> notifications;

    @Inject
    public NotificationService(MongoConnection mongoConnection) {
        this.notifications = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
    }

    public Notification buildNow() {
        return new Notification(new Date());
    }

    /** Stores the notification unless one of its type and key is already there; answers whether it was stored. */
    public boolean publishIfFirst(Notification notification) {
        final Document document = notification.asDocument();
        if (notifications.find(sameAs(document.getString("type"), document.getString("key"))).first() != null) {
            return false;
        }
        notifications.insertOne(document);
        return true;
    }

    /** Removes the notification of this type and key. */
    public boolean fixed(Notification.Type type, String key) {
        return notifications.deleteMany(sameAs(type.name().toLowerCase(Locale.ROOT), key)).getDeletedCount() > 0;
    }

    private static Bson sameAs(String type, String key) {
        return Filters.and(Filters.eq("type", type), key == null ? Filters.exists("key", false) : Filters.eq("key", key));
    }
}
