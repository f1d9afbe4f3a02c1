// Host stand-in: the search cluster's hosts, from the elasticsearch_hosts setting (comma-separated URLs).
package org.graylog2.configuration;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

public class SearchIndexerHostsService {
    private final List<URI> hosts;

    public record Hosts(List<URI> activeHosts) {
    }

    @Inject
    public SearchIndexerHostsService(@Named("elasticsearch_hosts") String hosts) {
        this.hosts = Arrays.stream(hosts.split(",")).map(String::trim).filter(host -> !host.isEmpty()).map(URI::create).toList();
    }

    public Hosts getHosts() {
        return new Hosts(hosts);
    }
}
