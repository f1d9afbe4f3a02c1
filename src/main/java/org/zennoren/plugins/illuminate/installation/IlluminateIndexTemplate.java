package org.zennoren.plugins.illuminate.installation;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

/**
 * The index template a bundle gives for an Illuminate index set, as read from its template file.
 */
public record IlluminateIndexTemplate(@JsonValue Map<String, Object> template) {
}
