/*
 * Supplies a new metrics indexer on each get call, each one sharing the Messages instance injected
 * into the provider.
 */
package org.zennoren.plugins.securityapp.metrics;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.graylog2.indexer.messages.Messages;

public class SecurityAppMetricsIndexerProvider implements Provider<SecurityAppMetricsIndexer> {
    private final Messages messages;

    @Inject
    public SecurityAppMetricsIndexerProvider(Messages messages) {
        this.messages = messages;
    }

    @Override
    public SecurityAppMetricsIndexer get() {
        return new SecurityAppMetricsIndexer(messages);
    }
}
