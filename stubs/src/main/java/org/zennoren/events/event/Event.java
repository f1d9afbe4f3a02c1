// Host stand-in: an event as the host's event processing holds it.
package org.zennoren.events.event;

public class Event {
    private final EventDto dto;

    private Event(EventDto dto) {
        this.dto = dto;
    }

    public static Event fromDto(EventDto dto) {
        return new Event(dto);
    }

    public EventDto toDto() {
        return dto;
    }
}
