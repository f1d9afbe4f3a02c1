// Host stand-in: the filter of an events search; the plug-ins ask for none yet.
package org.zennoren.events.search;

public record EventsSearchFilter() {
    public static EventsSearchFilter empty() {
        return new EventsSearchFilter();
    }
}
