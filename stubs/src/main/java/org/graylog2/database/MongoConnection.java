// Host stand-in: the host's connection to its MongoDB database.
package org.graylog2.database;

import com.mongodb.client.MongoDatabase;

public class MongoConnection {
    private final MongoDatabase database;

    public MongoConnection(MongoDatabase database) {
        this.database = database;
    }

    public MongoDatabase getMongoDatabase() {
        return database;
    }
}
