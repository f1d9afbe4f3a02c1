/*
 * Holds a correlation rule's common fields and its Correlation. The parser builds it only when the
 * correlation section is a map.
 */
package org.zennoren.plugins.securityapp.sigma.rules.correlation;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.Status;

/**
 * A Sigma correlation rule.
 */
public record SigmaCorrelationRule(@Nullable String id, @Nullable String name, String title, @Nullable String description,
                                   @Nullable Level level, @Nullable Status status, @Nullable List<String> tags,
                                   Correlation correlation) implements SigmaRule {
    /**
     * Matches the subtype name registered on SigmaRule, so JSON with "type": "correlation" reads
     * back as this record.
     */
    public static final String TYPE = "correlation";

    @Override
    public String type() {
        return TYPE;
    }
}
