// Host stand-in: the distribution and version of the search cluster the host talks to.
package org.graylog2.storage;

import com.github.zafarkhaja.semver.Version;

public record SearchVersion(Distribution distribution, Version version) {
    public enum Distribution {
        ELASTICSEARCH, OPENSEARCH, DATANODE
    }

    /** "OPENSEARCH:2.19.0" */
    public static SearchVersion parse(String value) {
        final String[] parts = value.split(":", 2);
        return new SearchVersion(Distribution.valueOf(parts[0].trim().toUpperCase(java.util.Locale.ROOT)), Version.parse(parts[1].trim()));
    }
}
