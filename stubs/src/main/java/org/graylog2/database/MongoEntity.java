// Host stand-in: an entity stored in MongoDB under its id.
package org.graylog2.database;

public interface MongoEntity {
    String id();
}
