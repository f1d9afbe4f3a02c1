package org.zennoren.plugins.securityapp.events;

import org.zennoren.events.processor.modifier.EventModifier;
import org.zennoren.events.search.EventQuerySearchTypeSupplier;

/**
 * Registered as an event modifier and an event query search type supplier; no line of this build says how it
 * changes an event's risk score, so it changes nothing.
 */
public class RiskScoreEventModifier implements EventModifier, EventQuerySearchTypeSupplier {
}
