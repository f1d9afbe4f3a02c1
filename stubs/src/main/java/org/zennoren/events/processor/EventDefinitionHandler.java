// Host stand-in: creates, updates, schedules and deletes event definitions; a scheduled definition has one document
// {_id, event_definition_id} in the "event_definition_schedules" collection and the state ENABLED, else DISABLED.
package org.zennoren.events.processor;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Optional;

import org.bson.Document;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.plugin.database.users.User;
import org.zennoren.grn.GRNTypes;
import org.zennoren.security.entities.EntityOwnershipService;

public class EventDefinitionHandler {
    public static final String SCHEDULES_COLLECTION_NAME = "event_definition_schedules";
    public static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";

    private final DBEventDefinitionService eventDefinitionService;
    private final EntityOwnershipService entityOwnershipService;
    private final MongoCollection<Document> schedules;

    @Inject
    public EventDefinitionHandler(DBEventDefinitionService eventDefinitionService,
                                  EntityOwnershipService entityOwnershipService,
                                  MongoCollections mongoCollections) {
        this.eventDefinitionService = eventDefinitionService;
        this.entityOwnershipService = entityOwnershipService;
        this.schedules = mongoCollections.nonEntityCollection(SCHEDULES_COLLECTION_NAME, Document.class);
    }

    public EventDefinitionDto create(EventDefinitionDto unsavedEventDefinition, Optional<User> user) {
        final EventDefinitionDto saved = createWithoutSchedule(unsavedEventDefinition, user);
        schedule(saved.id());
        return saved.toBuilder().state(EventDefinition.State.ENABLED).build();
    }

    public EventDefinitionDto createWithoutSchedule(EventDefinitionDto unsavedEventDefinition, Optional<User> user) {
        final EventDefinitionDto saved = eventDefinitionService.save(
                unsavedEventDefinition.toBuilder().state(EventDefinition.State.DISABLED).build());
        user.ifPresent(owner -> entityOwnershipService.registerNewEntity(saved.id(), owner, GRNTypes.EVENT_DEFINITION));
        return saved;
    }

    public EventDefinitionDto update(EventDefinitionDto updatedDto, boolean schedule) {
        final EventDefinitionDto saved = eventDefinitionService.save(updatedDto.toBuilder()
                .state(schedule ? EventDefinition.State.ENABLED : EventDefinition.State.DISABLED).build());
        if (schedule) {
            schedule(saved.id());
        } else {
            unschedule(saved.id());
        }
        return saved;
    }

    public void schedule(String id) {
        if (eventDefinitionService.get(id).isEmpty()) {
            throw new IllegalArgumentException("Event definition <" + id + "> doesn't exist");
        }
        if (schedules.find(Filters.eq(FIELD_EVENT_DEFINITION_ID, id)).first() == null) {
            schedules.insertOne(new Document(FIELD_EVENT_DEFINITION_ID, id));
        }
        eventDefinitionService.updateState(id, EventDefinition.State.ENABLED);
    }

    public void unschedule(String id) {
        schedules.deleteMany(Filters.eq(FIELD_EVENT_DEFINITION_ID, id));
        eventDefinitionService.updateState(id, EventDefinition.State.DISABLED);
    }

    public void delete(String id) {
        unschedule(id);
        entityOwnershipService.unregisterEntity(id, GRNTypes.EVENT_DEFINITION);
        eventDefinitionService.delete(id);
    }
}
