// Host stand-in: the version of the search cluster, from the elasticsearch_version setting ("OPENSEARCH:2.19.0").
package org.graylog2.storage.providers;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.graylog2.storage.SearchVersion;

public class ElasticsearchVersionProvider {
    private final SearchVersion version;

    @Inject
    public ElasticsearchVersionProvider(@Named("elasticsearch_version") String version) {
        this.version = SearchVersion.parse(version);
    }

    public SearchVersion get() {
        return version;
    }
}
