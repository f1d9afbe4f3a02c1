/*
 * A JSR-330 provider that builds the techniques histogram adapter around the injected events
 * search service.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.zennoren.events.search.EventsSearchService;

public class SecurityEventsTechniquesHistogramAdapterProvider implements Provider<SecurityEventsTechniquesHistogramAdapter> {
    private final EventsSearchService eventsSearchService;

    @Inject
    public SecurityEventsTechniquesHistogramAdapterProvider(EventsSearchService eventsSearchService) {
        this.eventsSearchService = eventsSearchService;
    }

    @Override
    public SecurityEventsTechniquesHistogramAdapter get() {
        // Returns a new adapter on each call; the adapter holds nothing but the service.
        return new SecurityEventsTechniquesHistogramAdapter(eventsSearchService);
    }
}
