// Host stand-in: the messages behind an event: those of its source streams (any stream if it names none) in its time
// range, from the message indices of the search cluster stand-in.
package org.zennoren.events.notifications;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.standin.SearchCluster;
import org.zennoren.events.event.EventDto;

public class EventBacklogService {
    private final SearchCluster searchCluster;

    @Inject
    public EventBacklogService(SearchCluster searchCluster) {
        this.searchCluster = searchCluster;
    }

    /** An event that names no definition has none to find its backlog by. */
    public List<MessageSummary> getMessagesForEvent(EventDto event, long backlogSize) throws NotFoundException {
        if (event.eventDefinitionId() == null || event.eventDefinitionId().isBlank()) {
            throw new NotFoundException("Event definition of event <" + event.id() + "> not found");
        }
        final List<Bson> conditions = new ArrayList<>();
        if (event.timerangeStart() != null && event.timerangeEnd() != null) {
            conditions.add(Filters.gte("timestamp", event.timerangeStart().toDate()));
            conditions.add(Filters.lte("timestamp", event.timerangeEnd().toDate()));
        }
        if (!event.sourceStreams().isEmpty()) {
            conditions.add(Filters.in("streams", event.sourceStreams()));
        }
        return searchCluster.find(SearchCluster.MESSAGE_INDEX_PREFIX, conditions.isEmpty() ? new Document() : Filters.and(conditions)).stream()
                .limit(backlogSize)
                .map(found -> new MessageSummary(found.getKey(), new Message(found.getValue())))
                .toList();
    }
}
