// Host stand-in: the stored event notifications.
package org.zennoren.events.notifications;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class DBNotificationService {
    public static final String COLLECTION_NAME = "event_notifications";

    private final MongoUtils<NotificationDto> mongoUtils;

    @Inject
    public DBNotificationService(MongoCollections mongoCollections) {
        this.mongoUtils = mongoCollections.utils(mongoCollections.collection(COLLECTION_NAME, NotificationDto.class));
    }

    public Optional<NotificationDto> get(String id) {
        return mongoUtils.getById(id);
    }
}
