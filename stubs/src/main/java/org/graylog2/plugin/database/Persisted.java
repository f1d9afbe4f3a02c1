// Host stand-in: an entity that the host keeps in its database, known by its id.
package org.graylog2.plugin.database;

public interface Persisted {
    String getId();
}
