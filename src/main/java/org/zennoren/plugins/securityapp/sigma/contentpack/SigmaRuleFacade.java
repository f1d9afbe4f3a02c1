/*
 * Content pack facade for Sigma rules. Export reads a stored rule and turns it into a
 * SigmaRuleEntity tree under TYPE_V1, and install converts that tree back and hands it, with its
 * resolved streams, notifications and parameters, to the Sigma rule service for creation. Loading
 * looks rules up through the DB service, while deleting, listing and notification ids go through
 * SigmaRuleService. Values are wrapped as ValueReference on export and resolved against the
 * install parameters on import.
 */
package org.zennoren.plugins.securityapp.sigma.contentpack;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityExcerpt;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.streams.StreamService;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.plugins.securityapp.sigma.SigmaModule;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleParsingException;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.security.GrantDTO;
import org.zennoren.security.entities.EntityOwnershipService;

/**
 * Exports Sigma rules into content packs and installs them from there, under the model type "sigma_rule" version 1.
 */
public class SigmaRuleFacade implements EntityFacade<SigmaRuleDto> {
    /**
     * Used for every entity, native entity and excerpt this facade makes, so exported and
     * installed rules share one type and version.
     */
    public static final ModelType TYPE_V1 = ModelType.of("sigma_rule", "1");

    private final SigmaRuleService sigmaRuleService;
    private final DBSigmaRuleService dbSigmaRuleService;
    private final StreamService streamService;
    private final ObjectMapper objectMapper;
    private final EntityOwnershipService entityOwnershipService;

    @Inject
    public SigmaRuleFacade(SigmaRuleService sigmaRuleService, DBSigmaRuleService dbSigmaRuleService,
                           StreamService streamService, ObjectMapper objectMapper, EntityOwnershipService entityOwnershipService) {
        this.sigmaRuleService = sigmaRuleService;
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.streamService = streamService;
        this.objectMapper = objectMapper;
        this.entityOwnershipService = entityOwnershipService;
    }

    @Override
    public Optional<Entity> exportEntity(EntityDescriptor entityDescriptor, EntityDescriptorIds entityDescriptorIds) {
        // Empty when no rule has the descriptor's id, and orElseThrow throws
        // NoSuchElementException when the descriptor ids hold none for it. A null scope is written
        // as "DEFAULT", and the numbers and the cron flag as their string form, so a search window
        // of 300000 ms becomes "300000". A null cron expression or timezone becomes an empty
        // Optional. Notification ids come from the rule service, not from the rule record.
        return dbSigmaRuleService.get(entityDescriptor.id().id()).map(rule -> EntityV1.builder()
                .id(ModelId.of(entityDescriptorIds.get(entityDescriptor).orElseThrow()))
                .type(TYPE_V1)
                .data(objectMapper.valueToTree(new SigmaRuleEntity(
                        ValueReference.of(rule.scope() != null ? rule.scope() : "DEFAULT"),
                        ValueReference.of(rule.ruleSource()),
                        ValueReference.ofNullable(rule.remediationSteps()),
                        rule.streams().stream().map(ValueReference::of).collect(Collectors.toSet()),
                        rule.streamCategories().stream().map(ValueReference::of).collect(Collectors.toSet()),
                        ValueReference.of(String.valueOf(rule.searchWithinMs())),
                        ValueReference.of(String.valueOf(rule.executeEveryMs())),
                        ValueReference.of(String.valueOf(rule.useCronScheduling())),
                        Optional.ofNullable(rule.cronExpression()).map(ValueReference::of),
                        Optional.ofNullable(rule.cronTimezone()).map(ValueReference::of),
                        sigmaRuleService.getNotificationIdsForRule(rule).stream().map(ValueReference::of).toList(),
                        rule.filters(),
                        ValueReference.ofNullable(rule.eventProcedureId()))))
                .build());
    }

    @Override
    public NativeEntity<SigmaRuleDto> createNativeEntity(Entity entity, Map<String, ValueReference> parameters,
                                                         Map<EntityDescriptor, Object> nativeEntities, String username) {
        // Only version 1 entities are accepted; any other Entity type fails with
        // IllegalArgumentException.
        if (!(entity instanceof EntityV1 entityV1)) {
            throw new IllegalArgumentException("Unsupported entity version: " + entity.getClass());
        }
        // Converts the data tree back into the record, the reverse of the valueToTree call in
        // exportEntity.
        final SigmaRuleEntity ruleEntity = objectMapper.convertValue(entityV1.data(), SigmaRuleEntity.class);
        final Set<Stream> streams = new HashSet<>();
        // Each stream id is resolved against the install parameters before loading; streams that
        // are not found are skipped, so the rule may end up with fewer streams than were exported,
        // or none.
        for (ValueReference streamId : ruleEntity.streams()) {
            try {
                streams.add(streamService.load(streamId.asString(parameters)));
            } catch (NotFoundException e) {
                // A stream that is not on this system is left out of the rule.
            }
        }
        // Each notification id becomes a handler config holding only that id, and the ids are not
        // checked against stored notifications here.
        final ImmutableList<EventNotificationHandler.Config> notifications = ruleEntity.notifications().stream()
                .map(n -> EventNotificationHandler.Config.builder().notificationId(n.asString(parameters)).build())
                .collect(ImmutableList.toImmutableList());
        // The event procedure reference is optional in the entity, and the id stays null when it
        // is absent.
        final String eventProcedureId = ruleEntity.eventProcedureId() != null ? ruleEntity.eventProcedureId().asString(parameters) : null;
        try {
            // The service gets the entity and the parameters along with the resolved streams,
            // notifications, filters and procedure id; a parsing failure is rethrown as
            // IllegalArgumentException carrying the parser's message.
            final SigmaRuleDto rule = sigmaRuleService.createEntity(ruleEntity, streams, parameters, notifications,
                    ruleEntity.filters(), eventProcedureId);
            // The native entity pairs the content pack entity id with the new rule's id and title.
            return NativeEntity.create(entity.id(), rule.id(), TYPE_V1, rule.title(), rule);
        } catch (SigmaRuleParsingException e) {
            throw new IllegalArgumentException("Invalid Sigma rule: " + e.getMessage(), e);
        }
    }

    @Override
    public Optional<NativeEntity<SigmaRuleDto>> loadNativeEntity(NativeEntityDescriptor nativeEntityDescriptor) {
        // Empty when the id matches no stored rule.
        return dbSigmaRuleService.get(nativeEntityDescriptor.id().id())
                .map(rule -> NativeEntity.create(nativeEntityDescriptor, rule));
    }

    @Override
    public void delete(SigmaRuleDto nativeEntity) {
        sigmaRuleService.delete(nativeEntity.id());
    }

    @Override
    public EntityExcerpt createExcerpt(SigmaRuleDto nativeEntity) {
        // Excerpts use the stored rule's own id and title under TYPE_V1.
        return EntityExcerpt.builder()
                .id(ModelId.of(nativeEntity.id()))
                .type(TYPE_V1)
                .title(nativeEntity.title())
                .build();
    }

    @Override
    public Set<EntityExcerpt> listEntityExcerpts() {
        // Every rule the rule service streams becomes one excerpt.
        return sigmaRuleService.streamAll().map(this::createExcerpt).collect(Collectors.toSet());
    }

    @Override
    public List<GrantDTO> resolveGrants(SigmaRuleDto nativeEntity) {
        // Grants are looked up under SigmaModule.SIGMA_RULE for this rule's id.
        return entityOwnershipService.getGrantsForTarget(SigmaModule.SIGMA_RULE, nativeEntity.id());
    }

    @Override
    public boolean usesScopedEntities() {
        // Reports that Sigma rules carry a scope, which matches the scope written on export.
        return true;
    }
}
