package org.zennoren.plugins.illuminate.installation;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventDefinitionHandler;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorConfig;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.contentpacks.facade.SearchFilterFacade;
import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.plugins.securityapp.sigma.SigmaModule;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.contentpack.SigmaRuleFacade;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.security.DBGrantService;
import org.zennoren.security.GrantDTO;
import org.zennoren.security.shares.SyncedEntitiesResolver;
import org.graylog2.contentpacks.facades.DashboardFacade;
import org.graylog2.contentpacks.facades.SearchFacade;
import org.graylog2.contentpacks.facades.dashboardV1.DashboardV1Facade;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackUninstallation;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles special cases during Illuminate upgrade where we need to preserve some entity data from
 * the original installation of the content pack that is being replaced.
 */
public class PreservedEntityService {
    private static final Logger LOG = LoggerFactory.getLogger(PreservedEntityService.class);

    private final DBEventDefinitionService dbEventDefinitionService;
    private final EventDefinitionHandler eventDefinitionHandler;
    private final DBSigmaRuleService dbSigmaRuleService;
    private final SigmaRuleService sigmaRuleService;
    private final GRNRegistry grnRegistry;
    private final DBGrantService dbGrantService;
    private final Set<SyncedEntitiesResolver> entitiesResolvers;

    @Inject
    public PreservedEntityService(DBEventDefinitionService dbEventDefinitionService,
                                  EventDefinitionHandler eventDefinitionHandler,
                                  DBSigmaRuleService dbSigmaRuleService,
                                  SigmaRuleService sigmaRuleService,
                                  GRNRegistry grnRegistry,
                                  DBGrantService dbGrantService,
                                  Set<SyncedEntitiesResolver> entitiesResolvers) {
        this.dbEventDefinitionService = dbEventDefinitionService;
        this.eventDefinitionHandler = eventDefinitionHandler;
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.sigmaRuleService = sigmaRuleService;
        this.grnRegistry = grnRegistry;
        this.dbGrantService = dbGrantService;
        this.entitiesResolvers = entitiesResolvers;
    }

    /**
     * Handles the migration of preserved data between the previous content pack and the installation of the new content pack.
     * It updates the new content pack installation entities with data from the uninstalled entities and entity grants.
     *
     * @param installation   the content pack installation object containing the new entities
     * @param uninstallations a list of previous content pack uninstallations containing the old entities and their grants
     */
    public void handlePreservedFields(ContentPackInstallation installation, List<ContentPackUninstallation> uninstallations) {
        final ImmutableMultimap<ModelId, Object> uninstalledEntities = collectUninstalledEntities(uninstallations);
        final ImmutableMap<String, List<GrantDTO>> uninstalledEntityGrants = collectUninstalledEntityGrants(uninstallations);

        final List<GrantDTO> updatedGrants = new ArrayList<>();

        // Old entities are looked up by the content pack entity ID, while the new entity is loaded
        // by its database ID.
        installation.entities().forEach(e -> {
            final String newEntityId = e.id().id();
            final ModelId oldEntityModelId = e.contentPackEntityId();

            if (ModelTypes.EVENT_DEFINITION_V1.equals(e.type())) {
                Optional<EventDefinitionDto> oldEventDefinition = resolveUninstalledEventDefinition(oldEntityModelId, uninstalledEntities);
                Optional<EventDefinitionDto> newEventDefinition = dbEventDefinitionService.get(newEntityId);



                // Protect existing event definitions with search filters and notifications
                if(oldEventDefinition.isPresent() && newEventDefinition.isPresent()) {
                    final var oldDefinition = oldEventDefinition.get();
                    final var newDefinition = newEventDefinition.get();
                    final var builder = newDefinition.toBuilder();

                    // Copy notifications if present
                    boolean updated = false;
                    // Notification settings come along only when the old definition had at least
                    // one notification. Otherwise the new definition keeps its own.
                    if(!oldDefinition.notifications().isEmpty()) {
                        builder.notifications(oldDefinition.notifications()).notificationSettings(oldDefinition.notificationSettings());
                        updated = true;
                    }

                    // Copy search filters if present
                    if (oldDefinition.config() instanceof AggregationEventProcessorConfig) {
                        final AggregationEventProcessorConfig existingConfig = (AggregationEventProcessorConfig) oldDefinition.config();
                        if (!existingConfig.filters().isEmpty()) {
                            // Only the filters come from the old config; the rest of the new
                            // config stays as shipped.
                            AggregationEventProcessorConfig newConfig = ((AggregationEventProcessorConfig)newDefinition.config()).toBuilder()
                                    .filters(existingConfig.filters())
                                    .build();
                            builder.config(newConfig);
                            updated = true;
                        }
                    }

                    // Update the new definition
                    if (updated) {

                        // The new definition is enabled only if the old one was in the ENABLED
                        // state.
                        eventDefinitionHandler.update(
                                builder.build(),
                                EventDefinition.State.ENABLED == oldDefinition.state()
                        );
                    }

                    // Carry the grants of the old entity over to the new entity.
                    updatedGrants.addAll(updateGrants(GRNTypes.EVENT_DEFINITION, newDefinition.id(), oldEntityModelId.id(), uninstalledEntityGrants));

                    LOG.debug("Found existing Event Definition with ID [{}] with Notifications or Search Filters during Illuminate upgrade. They were to updated new Event Definition with ID [{}]", oldDefinition.id(), newDefinition.id());
                 }
            } else if (SigmaRuleFacade.TYPE_V1.equals(e.type())) {
                // Protect existing sigma rules with search filters and notifications
                final Optional<SigmaRuleDto> oOldSigma = resolveUninstalledSigmaRule(oldEntityModelId, uninstalledEntities);
                final Optional<SigmaRuleDto> oNewSigma = dbSigmaRuleService.get(newEntityId);

                // As with event definitions, both the old and the new rule must exist before
                // anything, grants included, is carried over.
                if(oOldSigma.isPresent() && oNewSigma.isPresent()) {
                    final var oldSigma = oOldSigma.get();
                    final var newSigma = oNewSigma.get();
                    final var builder = newSigma.toBuilder();
                    boolean updated = false;

                    // Copy sigma filters if present
                    if (!oldSigma.filters().isEmpty()) {
                        builder.filters(oldSigma.filters());
                        updated = true;
                    }

                    // Copy notifications if present
                    if (!oldSigma.notifications().isEmpty()) {
                        builder.notifications(oldSigma.notifications());
                        updated = true;
                    }

                    // Update the new sigma rule
                    if (updated) {
                        // The new rule is saved only when at least filters or notifications were
                        // copied.
                        final SigmaRuleDto savedSigma = dbSigmaRuleService.save(builder.build());
                        // Trigger an update to apply changes to underlying event definitions
                        sigmaRuleService.updateEventDefinition(null, savedSigma, ImmutableSet.copyOf(oldSigma.notifications()));

                        LOG.debug("Found existing Sigma rule with ID [{}] with Notifications or Search Filters during Illuminate upgrade. They were updated to new Sigma Rule with ID [{}]", oldSigma.id(), newSigma.id());
                    }

                    // Carry the grants of the old entity over to the new entity.
                    updatedGrants.addAll(updateGrants(SigmaModule.SIGMA_RULE, newSigma.id(), oldEntityModelId.id(), uninstalledEntityGrants));
                }
            } else if (DashboardV1Facade.TYPE_V1.equals(e.type()) ||
                    DashboardFacade.TYPE_V2.equals(e.type()) ||
                    SearchFacade.TYPE_V1.equals(e.type())) {
                // Protect existing views by carrying over their grants during upgrade
                final Optional<ViewDTO> oOldView = resolveUninstalledView(oldEntityModelId, uninstalledEntities);
                if (oOldView.isPresent()) {
                    // Ensure grants of the old view are created for the new view
                    GRNType type = oOldView.get().type().equals(ViewDTO.Type.DASHBOARD) ? GRNTypes.DASHBOARD : GRNTypes.SEARCH;
                    // Views need only the old entity; the new view is not loaded before its grants
                    // are written.
                    updatedGrants.addAll(updateGrants(type, newEntityId, oldEntityModelId.id(), uninstalledEntityGrants));
                }

            } else if (SearchFilterFacade.TYPE_V1.equals(e.type())) {
                // Protect existing search filters by carrying over their grants during upgrade
                final Optional<SearchFilter> oOldSearchFilter = resolveUninstalledSearchFilter(oldEntityModelId, uninstalledEntities);
                if (oOldSearchFilter.isPresent()) {
                    // Ensure grants of the old search filter are created for the new search filter.
                    updatedGrants.addAll(updateGrants(GRNTypes.SEARCH_FILTER, newEntityId, oldEntityModelId.id(), uninstalledEntityGrants));
                }
            }
        });

        // Update all grants affected above
        if(!updatedGrants.isEmpty()) {
            // Grants are written only after every entity has been processed, so a failure earlier
            // in the loop leaves no carried-over grants.
            updatedGrants.forEach(g -> dbGrantService.ensure(g.grantee(), g.capability(), g.target(), g.createdBy()));
        }
    }

    /**
     * Returns an empty list when no grants are recorded for the old ID. Each old grant is copied
     * with its target set to the new GRN. It is copied again for every entity a resolver reports
     * as synced with that GRN. With 2 old grants and 3 synced entities, the result has 2 + 6 = 8
     * grants.
     */
    private List<GrantDTO> updateGrants(GRNType type, String newId, String entityContentPackId, ImmutableMap<String, List<GrantDTO>> uninstalledEntityGrants) {
        final List<GrantDTO> oldGrants = uninstalledEntityGrants.getOrDefault(entityContentPackId, List.of());
        final List<GrantDTO> newGrants = new ArrayList<>();

        if (oldGrants != null && !oldGrants.isEmpty()) {
            final GRN target = grnRegistry.newGRN(type, newId);
            // Create new grants that duplicate the old grants targeting the new entity's GRN
            newGrants.addAll(oldGrants.stream().map(grant -> grant.toBuilder().target(target).build()).toList());
            // Create new grants for each new dependent target that duplicate the old grants
            newGrants.addAll(entitiesResolvers.stream()
                    .flatMap(resolver -> resolver.syncedEntities(target).stream())
                    .flatMap(syncTarget -> oldGrants.stream().map(grant -> getGrantForSyncedEntity(grant, syncTarget)))
                    .toList());
        }

        return newGrants;
    }

    /**
     * Only grantee and capability carry over to the synced entity; other fields of the old grant
     * are dropped.
     */
    private GrantDTO getGrantForSyncedEntity(GrantDTO primaryEntityGrant, GRN target) {
        return GrantDTO.of(primaryEntityGrant.grantee(), primaryEntityGrant.capability(), target);
    }

    /**
     * The newest old definition by updatedAt wins. Definitions without updatedAt are skipped, so
     * if every candidate lacks one the result is empty.
     */
    @VisibleForTesting
    Optional<EventDefinitionDto> resolveUninstalledEventDefinition(ModelId entityId, ImmutableMultimap<ModelId, Object> uninstalledEntities) {
        List<EventDefinitionDto> eventDefinitions = new ArrayList<>();

        // Find all Uninstalled Event Definitions matching ID
        for (Object entity : uninstalledEntities.get(entityId)) {
            if (entity instanceof EventDefinitionDto) {
                eventDefinitions.add((EventDefinitionDto) entity);
            }
        }

        // Return newest
        return eventDefinitions.stream().filter(ed -> ed.updatedAt() != null)
                .max(Comparator.comparing(EventDefinitionDto::updatedAt));
    }

    /**
     * The newest old rule by updatedAt wins, and rules without updatedAt are skipped.
     */
    Optional<SigmaRuleDto>resolveUninstalledSigmaRule(ModelId entityId, ImmutableMultimap<ModelId, Object> uninstalledEntities) {
        List<SigmaRuleDto> sigmaRules = new ArrayList<>();


        // Find all Uninstalled Sigma rules matching ID
        for (Object entity : uninstalledEntities.get(entityId)) {
            if (entity instanceof SigmaRuleDto) {
                sigmaRules.add((SigmaRuleDto) entity);
            }
        }

        // Return newest
        return sigmaRules.stream().filter(ed -> ed.updatedAt() != null)
                .max(Comparator.comparing(SigmaRuleDto::updatedAt));
    }

    /**
     * The newest old view by lastUpdatedAt wins, and views without lastUpdatedAt are skipped.
     */
    Optional<ViewDTO> resolveUninstalledView(ModelId entityId, ImmutableMultimap<ModelId, Object> uninstalledEntities) {
        List<ViewDTO> views = new ArrayList<>();

        // Find all Uninstalled Views matching ID
        for (Object entity : uninstalledEntities.get(entityId)) {
            if (entity instanceof ViewDTO) {
                views.add((ViewDTO) entity);
            }
        }

        // Return newest
        return views.stream().filter(v -> v.lastUpdatedAt() != null)
                .max(Comparator.comparing(ViewDTO::lastUpdatedAt));
    }

    /**
     * Search filters have no timestamp compare, so the first one in uninstallation order is used.
     */
    Optional<SearchFilter> resolveUninstalledSearchFilter(ModelId entityId, ImmutableMultimap<ModelId, Object> uninstalledEntities) {
        // Return first found
        for (Object entity : uninstalledEntities.get(entityId)) {
            if (entity instanceof SearchFilter) {
                return Optional.of((SearchFilter) entity);
            }
        }
        return Optional.empty();
    }

    /**
     * The multimap keeps every value per ModelId, so an ID removed by several uninstallations
     * gives several candidates in uninstallation order. An uninstallation with null entityObjects
     * adds nothing.
     */
    private ImmutableMultimap<ModelId, Object> collectUninstalledEntities(List<ContentPackUninstallation> uninstallations) {
        final ImmutableMultimap.Builder<ModelId, Object> byIdBuilder = ImmutableMultimap.builder();

        // Group all uninstalled entities by their content pack model ID
        for (ContentPackUninstallation uninstallation : uninstallations) {
            if (uninstallation.entityObjects() != null) {
                for (Map.Entry<ModelId, Object> entry : uninstallation.entityObjects().entrySet()) {
                    byIdBuilder.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return byIdBuilder.build();
    }

    /**
     * Grants are keyed by the content pack entity ID string. When two uninstallations hold grants
     * for the same ID, the later list replaces the earlier one rather than adding to it.
     */
    private ImmutableMap<String, List<GrantDTO>> collectUninstalledEntityGrants(List<ContentPackUninstallation> uninstallations) {
        final Map<String, List<GrantDTO>> grantMap = new HashMap<>();

        // Map the grants of all uninstalled entities by their content pack entity ID
        for (ContentPackUninstallation uninstallation : uninstallations) {
            if (!uninstallation.entityGrants().isEmpty()) {
                for (Map.Entry<ModelId, List<GrantDTO>> entry : uninstallation.entityGrants().entrySet()) {
                    grantMap.put(entry.getKey().id(), entry.getValue());
                }
            }
        }
        return ImmutableMap.copyOf(grantMap);
    }
}
