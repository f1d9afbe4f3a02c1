package org.zennoren.plugins.securityapp.sigma.rules.correlation;

import javax.annotation.Nullable;

/**
 * The bounds a correlation's count must meet, and the field whose distinct values a value count counts.
 */
public record Condition(@Nullable Integer gt, @Nullable Integer gte, @Nullable Integer lt, @Nullable Integer lte, @Nullable Integer eq,
                        @Nullable String field) {
}
