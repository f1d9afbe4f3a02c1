package org.zennoren.plugins.illuminate.installation;

import java.util.Map;

/**
 * The index template a bundle gives for an Illuminate index set, as read from its template file.
 */
public record IlluminateIndexTemplate(Map<String, Object> template) {
}
