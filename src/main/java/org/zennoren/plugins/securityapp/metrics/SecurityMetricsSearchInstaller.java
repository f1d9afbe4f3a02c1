/*
 * Reads a bundled JSON resource into a Search with a new ObjectMapper, through a static method
 * only, since the private constructor allows no instances.
 */
package org.zennoren.plugins.securityapp.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.zennoren.plugins.views.search.Search;

/**
 * The search over the security metrics that the plug-in ships, read from its resource file.
 */
public final class SecurityMetricsSearchInstaller {
    static final String SEARCH_RESOURCE = "security-metrics-search.json";

    private SecurityMetricsSearchInstaller() {
    }

    public static Search loadSearch() {
        // The name has no leading slash, so it resolves relative to this class's package; an
        // IOException comes back wrapped as UncheckedIOException.
        try (InputStream json = SecurityMetricsSearchInstaller.class.getResourceAsStream(SEARCH_RESOURCE)) {
            return new ObjectMapper().readValue(json, Search.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
