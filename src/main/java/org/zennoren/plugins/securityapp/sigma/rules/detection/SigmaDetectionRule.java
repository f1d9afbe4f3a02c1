/*
 * Holds a detection rule's common fields, with its logsource and detection sections as plain maps
 * read from the YAML. The parser builds it only when the detection section is a map, and leaves a
 * malformed logsource null.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.Status;

/**
 * A Sigma detection rule; its detection section is kept as parsed (search identifiers and the condition).
 */
public record SigmaDetectionRule(@Nullable String id, @Nullable String name, String title, @Nullable String description,
                                 @Nullable Level level, @Nullable Status status, @Nullable List<String> tags,
                                 @Nullable Map<String, Object> logsource, Map<String, Object> detection) implements SigmaRule {
    /**
     * Must match the subtype name on SigmaRule for JSON round trips.
     */
    public static final String TYPE = "detection";

    @Override
    public String type() {
        return TYPE;
    }
}
