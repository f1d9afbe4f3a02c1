// Host stand-in: a REST response for an entity that belongs to an entity scope.
package org.graylog2.rest.models.system.lookup;

public interface ScopedResponse {
    String scope();
}
