// Host stand-in: the host's typed MongoDB collection, the driver's collection under the host's own name.
package org.graylog2.database;

public interface MongoCollection<T> extends com.mongodb.client.MongoCollection<T> {
}
