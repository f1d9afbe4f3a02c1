/*
 * Manages Sigma detection rules together with the event definitions that run them. Create and
 * update paths validate a request, parse its rule source, save a SigmaRuleDto, then create or
 * update a matching event definition through the factory and handler and store that definition's
 * ID back on the rule. Enable, disable and delete keep the event definition's schedule or
 * existence in step with the rule. Bulk actions, imports from stored files and uploads of YAML or
 * zip files all funnel into the same create path and collect per-item error strings rather than
 * stopping at the first failure. Stream deletions arrive over the event bus and are stripped from
 * rules and their definitions.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.github.joschi.jadconfig.util.Duration;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.mongodb.MongoException;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.zennoren.events.notifications.DBNotificationService;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventDefinitionHandler;
import org.zennoren.plugins.files.impl.GridFSFileService;
import org.zennoren.plugins.securityapp.sigma.contentpack.SigmaRuleEntity;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;
import org.zennoren.plugins.securityapp.sigma.rest.BulkConfigUpdateRequest;
import org.zennoren.plugins.securityapp.sigma.rest.BulkConfigUpdateResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportRequest;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleRequestResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleUploadConfiguration;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleFilterOptions;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleFilterOptionsSummary;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleValidationResponse;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleZipValidationResponse;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.Status;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;
import org.zennoren.plugins.views.search.searchfilters.db.SearchFiltersReFetcher;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.scheduler.schedule.CronUtils;
import org.zennoren.security.entities.EntityOwnershipService;
import org.zennoren.security.shares.EntityShareRequest;
import org.zennoren.security.shares.EntitySharesService;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.database.MongoEntity;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.database.Persisted;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.streams.StreamService;
import org.graylog2.streams.events.StreamDeletedEvent;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Strings.emptyToNull;
import static org.graylog2.shared.utilities.ExceptionUtils.formatMessageCause;
import static org.graylog2.shared.utilities.StringUtils.f;

public class SigmaRuleService {

    private static final Logger LOG = LoggerFactory.getLogger(SigmaRuleService.class);
    /**
     * Name of the archive returned by downloadRules when more than one rule matches.
     */
    private static final String SIGMA_RULES_ZIP_NAME = "sigma-rules.zip";
    /**
     * Compared with equals in upload, so an upload part is read as an archive only when its media
     * type matches this value exactly.
     */
    private static final MediaType ZIP_MEDIA_TYPE = MediaType.valueOf("application/zip");
    /**
     * Entry-name prefix of the metadata folder that macOS adds to archives; entries under it are
     * skipped both when validating and when uploading zips.
     */
    private static final String MACOS_METADATA_DIR = "__MACOSX/";
    /**
     * Media types accepted as a single YAML rule file in upload; a part matching neither this list
     * nor the zip type is reported as unsupported.
     */
    private static final List<MediaType> YAML_MEDIA_TYPES = Arrays.asList(
            MediaType.valueOf("application/yaml"),
            MediaType.valueOf("application/yml"),
            MediaType.valueOf("application/x-yaml"),
            MediaType.valueOf("application/x-yml"),
            MediaType.valueOf("text/yaml")
    );

    private final DBSigmaRuleService dbRuleService;
    private final SigmaRuleParser sigmaRuleParser;
    private final SigmaFieldMapper sigmaFieldMapper;
    private final DBEventDefinitionService dbEventDefinitionService;
    private final EventDefinitionHandler eventDefinitionHandler;
    private final GridFSFileService gridFSFileService;
    private final DBNotificationService dbNotificationService;
    private final StreamService streamService;
    private final EntityOwnershipService entityOwnershipService;
    /**
     * Held as a Provider so the shares service is obtained only when createRule needs it;
     * importRules is handed one by its caller instead.
     */
    private final Provider<EntitySharesService> entitySharesServiceProvider;
    private final SearchFiltersReFetcher searchFiltersRefetcher;
    private final SigmaEventDefinitionDtoFactory eventDefinitionDtoFactory;
    /**
     * Upper bound for searchWithinMs, compared in milliseconds in validateTimes.
     */
    private final Duration maxSearchInterval;
    /**
     * Lower bound for executeEveryMs, compared in milliseconds in validateTimes.
     */
    private final Duration minExecutionInterval;

    @Inject
    public SigmaRuleService(EventBus eventBus,
                            DBSigmaRuleService dbRuleService,
                            SigmaRuleParser sigmaRuleParser,
                            SigmaFieldMapper sigmaFieldMapper,
                            DBEventDefinitionService dbEventDefinitionService,
                            EventDefinitionHandler eventDefinitionHandler,
                            GridFSFileService gridFSFileService,
                            DBNotificationService dbNotificationService,
                            StreamService streamService,
                            SearchFiltersReFetcher searchFiltersRefetcher,
                            EntityOwnershipService entityOwnershipService,
                            Provider<EntitySharesService> entitySharesServiceProvider,
                            SigmaEventDefinitionDtoFactory eventDefinitionDtoFactory,
                            @Named("sigma_max_search_interval") Duration maxSearchInterval,
                            @Named("sigma_min_execution_interval") Duration minExecutionInterval) {
        this.dbRuleService = dbRuleService;
        this.sigmaRuleParser = sigmaRuleParser;
        this.sigmaFieldMapper = sigmaFieldMapper;
        this.dbEventDefinitionService = dbEventDefinitionService;
        this.eventDefinitionHandler = eventDefinitionHandler;
        this.gridFSFileService = gridFSFileService;
        this.dbNotificationService = dbNotificationService;
        this.streamService = streamService;
        this.entityOwnershipService = entityOwnershipService;
        this.entitySharesServiceProvider = entitySharesServiceProvider;
        this.searchFiltersRefetcher = searchFiltersRefetcher;
        this.eventDefinitionDtoFactory = eventDefinitionDtoFactory;
        this.maxSearchInterval = maxSearchInterval;
        this.minExecutionInterval = minExecutionInterval;
        // Registering with the event bus is what routes StreamDeletedEvent to handleStreamDeleted;
        // without it deleted streams would stay linked to rules and their event definitions.
        eventBus.register(this);
    }

    public RuleRequestResponse create(RuleRequestResponse request, User user) throws SigmaRuleParsingException {
        // Validation runs before parsing and throws one BadRequestException listing every problem
        // found; the parse below can still throw SigmaRuleParsingException.
        validateRuleRequest(request, false);
        // The parser reads from a stream, so the source text is encoded as UTF-8 bytes first.
        SigmaRule rule = sigmaRuleParser.parse(new ByteArrayInputStream(request.ruleSource().getBytes(StandardCharsets.UTF_8)));
        // If empty Notification IDs passed in, filter these out before saving.
        final List<String> notifications = request.notifications().stream()
                .filter(n -> !n.trim().isEmpty())
                .toList();
        // A new rule gets both timestamps set to now; emptyToNull below stores an empty event
        // procedure ID as null.
        final SigmaRuleDto.Builder builder = SigmaRuleDto.builder();
        builder.createdAt(DateTime.now(DateTimeZone.UTC))
                .updatedAt(DateTime.now(DateTimeZone.UTC))
                .parsedRule(rule)
                .ruleSource(request.ruleSource())
                .remediationSteps(request.remediationSteps())
                .streams(getStreams(request))
                .streamCategories(getStreamCategories(request))
                .executeEveryMs(request.executeEveryMs())
                .searchWithinMs(request.searchWithinMs())
                .useCronScheduling(request.useCronScheduling())
                .cronExpression(request.cronExpression())
                .cronTimezone(request.cronTimezone())
                .filters(request.filters())
                .eventProcedureId(emptyToNull(request.eventProcedureId()))
                .notifications(notifications);

        // Save the sigma rule to the DB.
        final SigmaRuleDto savedRule;
        // A duplicate-key error from Mongo is turned into DuplicateRuleException naming the parsed
        // rule's title and ID, so callers can tell this case apart; any other MongoException
        // propagates unchanged.
        try {
            savedRule = dbRuleService.save(builder.build());
            LOG.debug("Sigma rule [{}/{}] saved successfully.", rule.title(), rule.id());
        } catch (MongoException e) {
            if (MongoUtils.isDuplicateKeyError(e)) {
                throw new DuplicateRuleException(rule.title(), rule.id(), e);
            }
            // rethrow as is
            throw e;
        }
        // Ownership is registered only after a successful save, because it needs the ID the save
        // produced.
        entityOwnershipService.registerNewEntity(savedRule.id(),
                user,
                SigmaModule.SIGMA_RULE);

        // Create Event Definition for the Sigma rule
        final EventDefinitionDto eventDefinitionDto = createEventDefinition(eventDefinitionDtoFactory.create(savedRule, ImmutableSet.copyOf(notifications)), user, false);

        // The event definition created just above is passed enabled false, so
        // createEventDefinition uses createWithoutSchedule; this call links its ID to the rule and
        // reloads the stored rule for the response.
        return setEventDefinitionForSigmaRule(savedRule, eventDefinitionDto);
    }

    /**
     * Builds a rule from a content-pack entity, resolving timing and cron value references with
     * the given parameters. Cron expression and timezone are stored only when cron scheduling is
     * on and are null otherwise. Unlike create, no ownership is registered and the event
     * definition is created with no user.
     */
    public SigmaRuleDto createEntity(SigmaRuleEntity sigmaRuleEntity,
                                     Set<Stream> streams,
                                     Map<String, ValueReference> parameters,
                                     ImmutableList<EventNotificationHandler.Config> notificationList,
                                     List<UsedSearchFilter> filterList,
                                     String eventProcedureId) throws SigmaRuleParsingException {
        final SigmaRule parsedRule = sigmaRuleParser.parse(new ByteArrayInputStream(sigmaRuleEntity.ruleSource().asString().getBytes(StandardCharsets.UTF_8)));
        final ValueReference remediationSteps = sigmaRuleEntity.remediationSteps();
        final boolean useCronScheduling = sigmaRuleEntity.useCronScheduling().asBoolean(parameters);
        // An absent timezone reference becomes null.
        final String cronTimezone = sigmaRuleEntity.cronTimezone().isPresent() ? sigmaRuleEntity.cronTimezone().get().asString() : null;

        // requireNonNull makes an entity without a scope fail with NullPointerException before
        // anything is saved; a missing cron expression with cron on falls back to an empty
        // expression.
        final SigmaRuleDto ruleDto = SigmaRuleDto.builder()
                .scope(Objects.requireNonNull(sigmaRuleEntity.scope()).asString())
                .parsedRule(parsedRule)
                .ruleSource(sigmaRuleEntity.ruleSource().asString())
                .remediationSteps(remediationSteps != null ? remediationSteps.asString() : null)
                .streams(streams.stream().map(Persisted::getId).collect(Collectors.toSet()))
                .streamCategories(sigmaRuleEntity.streamCategories().stream().map(ValueReference::asString).collect(Collectors.toSet()))
                .searchWithinMs(sigmaRuleEntity.searchWithinMs().asLong(parameters))
                .executeEveryMs(sigmaRuleEntity.executeEveryMs().asLong(parameters))
                .useCronScheduling(useCronScheduling)
                .cronExpression(useCronScheduling ? sigmaRuleEntity.cronExpression().orElse(ValueReference.of("")).asString() : null)
                .cronTimezone(useCronScheduling ? cronTimezone : null)
                .filters(filterList)
                .notifications(notificationList.stream().map(EventNotificationHandler.Config::notificationId).toList())
                .createdAt(DateTime.now(DateTimeZone.UTC))
                .updatedAt(DateTime.now(DateTimeZone.UTC))
                .eventProcedureId(eventProcedureId)
                .build();

        final SigmaRuleDto savedRule;
        // Same duplicate-key mapping as in create, using the DTO's title and the parsed rule's ID.
        try {
            savedRule = dbRuleService.save(ruleDto);
            LOG.debug("Sigma rule [{}/{}] saved successfully.", ruleDto.title(), ruleDto.id());
        } catch (MongoException e) {
            if (MongoUtils.isDuplicateKeyError(e)) {
                throw new DuplicateRuleException(ruleDto.title(), parsedRule.id(), e);
            }
            // rethrow as is
            throw e;
        }

        // Create Event Definition for the Sigma rule
        final EventDefinitionDto eventDefinitionDto = createEventDefinition(eventDefinitionDtoFactory.create(savedRule, notificationList), null, false);

        // savedRule does not carry the definition ID, so it is written separately and the rule is
        // read back; a read that finds nothing throws RuntimeException.
        dbRuleService.setEventDefinitionId(savedRule.id(), eventDefinitionDto.id());

        return dbRuleService.get(savedRule.id()).orElseThrow(() ->
                new RuntimeException("An unexpected error occurred when saving the Sigma rule"));
    }

    public RuleRequestResponse update(String id,
                                      RuleRequestResponse request,
                                      User user) throws SigmaRuleParsingException {
        // Unlike create, optional fields of the rule source are validated as well (second argument
        // true).
        validateRuleRequest(request, true);
        // Throws jakarta NotFoundException for an unknown ID before anything is parsed or saved.
        final SigmaRuleDto sigmaRuleDto = get(id);
        final SigmaRule rule = sigmaRuleParser.parse(new ByteArrayInputStream(request.ruleSource().getBytes(StandardCharsets.UTF_8)));
        // If empty Notification IDs passed in, filter these out before saving.
        final List<String> notifications = request.notifications().stream()
                .filter(n -> !n.trim().isEmpty())
                .toList();

        // Starting from the stored rule carries over every field not set below, such as the ID,
        // creation time and enabled flag.
        final SigmaRuleDto.Builder builder = sigmaRuleDto.toBuilder();
        builder.updatedAt(DateTime.now(DateTimeZone.UTC))
                .parsedRule(rule)
                .ruleSource(request.ruleSource())
                .remediationSteps(request.remediationSteps())
                .streams(getStreams(request))
                .streamCategories(getStreamCategories(request))
                .executeEveryMs(request.executeEveryMs())
                .searchWithinMs(request.searchWithinMs())
                .useCronScheduling(request.useCronScheduling())
                .cronExpression(request.cronExpression())
                .cronTimezone(request.cronTimezone())
                .filters(request.filters())
                .eventProcedureId(emptyToNull(request.eventProcedureId()))
                .notifications(notifications);

        // Save the Sigma rule, keeping its existing event definition ID
        final SigmaRuleDto savedRule;
        try {
            savedRule = dbRuleService.save(builder.build());
            LOG.debug("Sigma rule [{}/{}] saved successfully.", savedRule.title(), savedRule.id());
        } catch (MongoException e) {
            if (MongoUtils.isDuplicateKeyError(e)) {
                throw new DuplicateRuleException(rule.title(), rule.id(), e);
            }
            // rethrow as is
            throw e;
        }

        // Update Event Definition for the Sigma rule (recreate it if missing)
        return updateEventDefinition(user, savedRule, ImmutableSet.copyOf(notifications));
    }

    /**
     * Update an event definition for a given Sigma rule.
     */
    public RuleRequestResponse updateEventDefinition(User user, SigmaRuleDto savedRule, ImmutableSet<String> notifications) {
        // Looks the definition up by the rule's stored ID. When found, the factory rebuilds it
        // from the existing one with the given notifications and the handler updates it with the
        // rule's enabled flag; when not found, a new definition is created instead.
        final Optional<EventDefinitionDto> existingEventDefinition = dbEventDefinitionService.get(savedRule.eventDefinitionId());
        final EventDefinitionDto resolvedEventDefinition;
        if (existingEventDefinition.isPresent()) {
            // Update the event definition
            resolvedEventDefinition =
                    eventDefinitionHandler.update(eventDefinitionDtoFactory.createFromExisting(savedRule, existingEventDefinition.get(), notifications, false),
                            savedRule.enabled());
            LOG.debug("Updated event definition [{}] for Sigma rule [{}/{}].", resolvedEventDefinition.id(), savedRule.title(), savedRule.id());
        } else {
            // Recreation passes savedRule.enabled(), so an enabled rule's new definition goes
            // through handler.create while a disabled one uses createWithoutSchedule.
            LOG.warn("Failed to find event definition for sigma rule [{}/{}]. Recreating event definition...",
                    savedRule.title(), savedRule.id());
            // Recreate the event definition
            resolvedEventDefinition = createEventDefinition(eventDefinitionDtoFactory.create(savedRule, notifications), user, savedRule.enabled());
        }

        // Update the Sigma rule with the event definition ID
        return setEventDefinitionForSigmaRule(savedRule, resolvedEventDefinition);
    }

    /**
     * Called by the event bus for each deleted stream. Affected rules are read before the bulk
     * removal, because afterwards getWithStream would no longer find them; their stream sets are
     * then edited in memory to match what removeStreamFromAll stored, and each rule's existing
     * definition is rebuilt from that copy.
     */
    @Subscribe
    public void handleStreamDeleted(StreamDeletedEvent streamDeletedEvent) {
        final List<SigmaRuleDto> rulesWithStream = dbRuleService.getWithStream(streamDeletedEvent.streamId());
        // When no rule references the stream, nothing is written at all.
        if (rulesWithStream.isEmpty()) {
            return;
        }

        // Remove the deleted stream from all rules that have that as a linked stream
        dbRuleService.removeStreamFromAll(streamDeletedEvent.streamId());

        // These copies mirror the database change so the definitions rebuilt below no longer
        // reference the deleted stream; they are not saved again.
        final List<SigmaRuleDto> updatedRules = rulesWithStream.stream()
                .map(r -> removeStream(r, streamDeletedEvent.streamId()))
                .toList();

        // Update the related event definitions too
        updatedRules.forEach(rule -> {
            final Optional<EventDefinitionDto> existingEventDefinition = dbEventDefinitionService.get(rule.eventDefinitionId());
            // Rules whose definition is missing are skipped here and keep no definition.
            if(existingEventDefinition.isPresent()) {
                eventDefinitionHandler.update(eventDefinitionDtoFactory.createFromExisting(rule,
                        existingEventDefinition.get(),
                        Set.of(),
                        true),
                        rule.enabled());
                LOG.debug("Removed deleted Stream from event definition [{}] for Sigma rule [{}/{}].", existingEventDefinition.get().id(), rule.title(), rule.id());
            }
        });
    }

    /**
     * Copies the stream IDs into a new HashSet so the removal does not touch the original rule's
     * set; removing an ID that is absent leaves the set unchanged, and the result is a new DTO
     * that is not saved.
     */
    private SigmaRuleDto removeStream(SigmaRuleDto rule, String streamId) {
        final Set<String> streams = new HashSet<>(rule.streams());
        streams.remove(streamId);
        return rule.toBuilder().streams(streams).build();
    }

    /**
     * Saves the event definition ID in a Sigma rule.
     */
    private RuleRequestResponse setEventDefinitionForSigmaRule(SigmaRuleDto ruleDto, EventDefinitionDto eventDefinitionDto) {
        // Writes the link first, then rereads the rule so the response reflects the stored state
        // including the new definition ID; a read that finds nothing throws RuntimeException.
        dbRuleService.setEventDefinitionId(ruleDto.id(), eventDefinitionDto.id());

        final SigmaRuleDto savedRule = dbRuleService.get(ruleDto.id()).orElseThrow(() ->
                new RuntimeException("An unexpected error occurred when saving the Sigma rule"));

        // Notifications in the response come from the event definition's notification configs, not
        // from the rule's own list.
        return buildRequestResponseObject(savedRule, getNotificationIds(eventDefinitionDto));
    }

    public List<String> getRuleIdsByEventDefinitionId(String eventDefinitionId) {
        // Gives an empty list when no rule points at the definition.
        return dbRuleService.getByEventDefinitionId(eventDefinitionId).map(MongoEntity::id).toList();
    }

    /**
     * Null or empty input gives an empty set; otherwise blank and whitespace-only IDs are dropped
     * and duplicates collapse. Example: ["a", " ", "a"] gives {"a"}.
     */
    private static Set<String> getStreams(RuleRequestResponse request) {
        return CollectionUtils.isEmpty(request.streams()) ? Collections.emptySet() :
                request.streams().stream().filter(s -> !s.trim().isEmpty()).collect(Collectors.toSet());
    }

    /**
     * Same null handling, blank filtering and de-duplication as getStreams, applied to stream
     * categories.
     */
    private static Set<String> getStreamCategories(RuleRequestResponse request) {
        return CollectionUtils.isEmpty(request.streamCategories()) ? Collections.emptySet() :
                request.streamCategories().stream().filter(s -> !s.trim().isEmpty()).collect(Collectors.toSet());
    }

    public Set<String> getNotificationIdsForRule(SigmaRuleDto ruleDto) {
        // A rule whose definition is missing reports no notifications instead of failing.
        final Optional<EventDefinitionDto> eventDefinition = dbEventDefinitionService.get(ruleDto.eventDefinitionId());
        return eventDefinition.isPresent() ? getNotificationIds(eventDefinition.get()) : Set.of();
    }

    private static Set<String> getNotificationIds(EventDefinitionDto eventDefinitionDto) {
        // Collected into a set, so a notification configured twice appears once.
        return eventDefinitionDto.notifications().stream().map(EventNotificationHandler.Config::notificationId).collect(Collectors.toSet());
    }

    /**
     * An already-enabled rule is returned unchanged with only a warning. Otherwise a missing
     * definition is recreated unscheduled and linked, and only then is the definition scheduled,
     * because scheduling uses the ID held on sigmaRuleDto.
     */
    public SigmaRuleDto enable(String id, User user) {
        SigmaRuleDto sigmaRuleDto = find(id);
        if (sigmaRuleDto.enabled()) {
            LOG.warn("Sigma rule [{}/{}] is already enabled.", sigmaRuleDto.title(), sigmaRuleDto.id());
            return sigmaRuleDto;
        }
        if (dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId()).isEmpty()) {
            LOG.warn("Sigma event [{}/{}] is missing an event definition. Fixing...", sigmaRuleDto.title(), sigmaRuleDto.id());

            // Create a missing event definition. DTO does not have any notifications.
            final EventDefinitionDto unsavedEventDefinition = eventDefinitionDtoFactory.create(sigmaRuleDto, Set.of());
            final EventDefinitionDto eventDefinitionDto = createEventDefinition(unsavedEventDefinition, user, false);
            dbRuleService.setEventDefinitionId(id, eventDefinitionDto.id());
            // The reload is needed because the local DTO still holds the old ID that pointed at no
            // definition.
            sigmaRuleDto = dbRuleService.get(id).orElseThrow(() -> new RuntimeException("An unexpected error occurred when attempting to find Sigma rule"));
        }
        // Schedule event definition and enable the rule
        eventDefinitionHandler.schedule(sigmaRuleDto.eventDefinitionId());

        // Returns the saved copy with enabled true and a fresh update time.
        return dbRuleService.save(sigmaRuleDto.toBuilder().updatedAt(DateTime.now(DateTimeZone.UTC)).enabled(true).build());
    }

    /**
     * An already-disabled rule is returned as is. A missing definition only logs a warning, and
     * the rule is still saved as disabled.
     */
    public SigmaRuleDto disable(String id) {
        final SigmaRuleDto sigmaRuleDto = find(id);
        if (!sigmaRuleDto.enabled()) {
            LOG.warn("Sigma rule [{}/{}] is already disabled.", sigmaRuleDto.title(), sigmaRuleDto.id());
            return sigmaRuleDto;
        }
        if (dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId()).isEmpty()) {
            LOG.warn("Sigma rule [{}/{}] has no event definition to unschedule.", sigmaRuleDto.title(), sigmaRuleDto.id());
        } else {
            // Unschedule event definition and disable rule
            eventDefinitionHandler.unschedule(sigmaRuleDto.eventDefinitionId());
        }
        final SigmaRuleDto.Builder updatedBuilder = sigmaRuleDto.toBuilder();
        updatedBuilder.updatedAt(DateTime.now(DateTimeZone.UTC)).enabled(false);
        return dbRuleService.save(updatedBuilder.build());
    }

    /**
     * enabled picks handler.create, otherwise createWithoutSchedule; a null user becomes an empty
     * Optional, which is what createEntity relies on.
     */
    private EventDefinitionDto createEventDefinition(EventDefinitionDto unsavedEventDefinition, User user, boolean enabled) {
        final EventDefinitionDto eventDefinitionDto;
        if (enabled) {
            eventDefinitionDto = eventDefinitionHandler.create(unsavedEventDefinition, Optional.ofNullable(user));
        } else {
            eventDefinitionDto = eventDefinitionHandler.createWithoutSchedule(unsavedEventDefinition, Optional.ofNullable(user));
        }
        LOG.debug("Created event definition [{}] for Sigma rule.", eventDefinitionDto.id());
        return eventDefinitionDto;
    }

    public java.util.stream.Stream<SigmaRuleDto> streamAll() {
        return dbRuleService.streamAll();
    }

    /**
     * Reads one page of rules matching the query and predicate, refetches their search filters and
     * turns each into a summary. The database page's total is kept and an absent grand total is
     * reported as 0. Each summary costs one more event definition lookup for its notifications.
     */
    public PaginatedResponse<SigmaRuleSummary> findPaginated(String query,
                                                             DateTimeZone queryTimeZone,
                                                             int page,
                                                             int perPage,
                                                             SortOrder order,
                                                             String sort,
                                                             Predicate<SigmaRuleDto> filter) {
        final PaginatedList<SigmaRuleDto> paginatedList = dbRuleService.allFiltered(query, queryTimeZone, page, perPage, order.toBsonSort(sort), filter);
        final List<SigmaRuleSummary> listItems = paginatedList.delegate().stream().map(this::getSigmaRuleWithRefetchedFilters).map(this::buildRuleSummary).toList();
        final PaginatedList<SigmaRuleSummary> paginatedListItems = new PaginatedList<>(listItems, paginatedList.pagination().total(), page, perPage, paginatedList.grandTotal().orElse(0L));
        return PaginatedResponse.create("sigma_rules", paginatedListItems);
    }

    /**
     * Only detection rules get a query string, built with field mapping; other parsed rule kinds
     * get an empty query. When building the query throws SigmaQueryCreationException the error is
     * logged and the summary is still returned, without a query set by this method.
     */
    private SigmaRuleSummary buildRuleSummary(SigmaRuleDto dto) {
        final SigmaRuleSummary.Builder itemBuilder = SigmaRuleSummary.fromDto(dto);
        itemBuilder.notifications(getNotificationIdsForRule(dto));
        try {
            if (dto.parsedRule() instanceof SigmaDetectionRule detectionRule) {
                itemBuilder.query(sigmaFieldMapper.getQueryStringWithMappedFields(detectionRule));
            } else {
                itemBuilder.query("");
            }
        } catch (SigmaQueryCreationException e) {
            LOG.error("Error creating query for Sigma rule [{}]", dto.title(), e);
        }
        return itemBuilder.build();
    }

    /**
     * The rule must exist, since get throws first. Ownership and the rule are removed before the
     * event definition; the definition ID is read from the DTO fetched beforehand, so it is still
     * known after the database delete. A missing definition is only logged.
     */
    public void delete(String id) {
        final SigmaRuleDto sigmaRuleDto = get(id);
        entityOwnershipService.unregisterEntity(id, SigmaModule.SIGMA_RULE);
        dbRuleService.delete(id);

        if (dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId()).isEmpty()) {
            LOG.warn("Sigma rule [{}/{}] has no event definition to delete.", sigmaRuleDto.title(), sigmaRuleDto.id());
        } else {
            // Delete event definition
            eventDefinitionHandler.delete(sigmaRuleDto.eventDefinitionId());
        }
    }

    /**
     * Applies the action to each ID in order, catching every exception per ID so one failure does
     * not stop the rest. The result holds one message per failed ID and is empty when all succeed.
     * Example: DELETE on [a, b] with b unknown yields one error naming b.
     */
    public List<String> performBulkAction(BulkAction action, List<String> ids, User user) {
        final List<String> errors = new ArrayList<>();
        ids.forEach(id -> {
            try {
                switch (action) {
                    case ENABLE -> enable(id, user);
                    case DISABLE -> disable(id);
                    case DELETE -> delete(id);
                }
            } catch (Exception e) {
                // The action name is lowercased for the message, e.g. DELETE reads as delete.
                final String error = f("An error occurred attempting to %s sigma rule [%s]: %s",
                        action.toString().toLowerCase(Locale.ROOT),
                        id,
                        formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            }
        });
        return errors;
    }

    /**
     * Notification IDs are checked once up front, rejecting the whole request if any is unknown.
     * Each rule's definition is then rebuilt with the requested notifications or recreated when
     * missing, linked to the rule, and the rule saved with that ID and a new update time. Failures
     * inside the per-rule block are counted and the loop goes on.
     */
    public BulkConfigUpdateResponse performBulkConfigUpdate(BulkConfigUpdateRequest request, User user) {
        validateConfigUpdateRequest(request);
        final List<String> errors = new ArrayList<>();
        // AtomicInteger because the lambda below cannot reassign a captured local counter.
        final AtomicInteger successCount = new AtomicInteger();

        request.ids().stream().map(this::get).forEach(dto -> {
            try {
                final Optional<EventDefinitionDto> existingEventDefinition = dbEventDefinitionService.get(dto.eventDefinitionId());
                final EventDefinitionDto resolvedEventDefinition;
                if (existingEventDefinition.isPresent()) {
                    // Update the event definition
                    resolvedEventDefinition = eventDefinitionHandler.update(eventDefinitionDtoFactory.createFromExisting(dto,
                                    existingEventDefinition.get(),
                                    request.notifications(),
                                    true),
                            dto.enabled());
                    LOG.debug("Added notifications to event definition [{}] for Sigma rule [{}/{}].", resolvedEventDefinition.id(), dto.title(), dto.id());
                } else {
                    LOG.warn("Failed to find event definition for sigma rule [{}/{}]. Recreating event definition...",
                            dto.title(), dto.id());
                    // Recreate the event definition
                    resolvedEventDefinition = createEventDefinition(eventDefinitionDtoFactory.create(dto, request.notifications()),
                            user,
                            dto.enabled());
                }
                // Update the Sigma rule with the event definition ID
                setEventDefinitionForSigmaRule(dto, resolvedEventDefinition);
                // dto was read before the link was written, so the definition ID is set on it
                // again to keep the saved copy in line with the link.
                dbRuleService.save(dto.toBuilder().eventDefinitionId(resolvedEventDefinition.id()).updatedAt(DateTime.now(DateTimeZone.UTC)).build());
                successCount.incrementAndGet();

            } catch (Exception e) {
                final String error = f("An error occurred attempting to add notifications for sigma rule [%s]: %s",
                        dto.title(),
                        formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            }
        });

        LOG.debug("Finished adding notifications to Sigma rules. Successes [{}] Failures [{}].", successCount.get(), errors.size());

        return BulkConfigUpdateResponse.builder()
                .successCount(successCount.get())
                .failureCount(errors.size())
                .errors(errors)
                .build();
    }

    /**
     * Same as find: throws jakarta NotFoundException for an unknown ID and returns the rule with
     * refetched filters.
     */
    public SigmaRuleDto get(String id) {
        return find(id);
    }

    /**
     * Builds a full summary, including notifications and the mapped query string.
     */
    public SigmaRuleSummary getRule(String id) {
        return buildRuleSummary(find(id));
    }

    /**
     * Copies the stored rule's fields; notifications are passed in separately because they are
     * taken from the event definition.
     */
    private static RuleRequestResponse buildRequestResponseObject(SigmaRuleDto ruleDto,
                                                                  Set<String> notifications) {
        return RuleRequestResponse.builder()
                .id(ruleDto.id())
                .remediationSteps(ruleDto.remediationSteps())
                .streams(ruleDto.streams())
                .streamCategories(ruleDto.streamCategories())
                .notifications(notifications)
                .searchWithinMs(ruleDto.searchWithinMs())
                .executeEveryMs(ruleDto.executeEveryMs())
                .useCronScheduling(ruleDto.useCronScheduling())
                .cronExpression(ruleDto.cronExpression())
                .cronTimezone(ruleDto.cronTimezone())
                .ruleSource(ruleDto.ruleSource())
                .filters(ruleDto.filters())
                .eventProcedureId(ruleDto.eventProcedureId())
                .build();
    }

    /**
     * Collects errors from the parser, times, notifications and streams, plus the cron expression
     * only when cron scheduling is requested, then throws one BadRequestException joining them
     * with commas. Example: searchWithinMs 0 and an unknown notification X give one message
     * containing both the 'cannot be 0 or negative' text and 'Notification with ID [X] does not
     * exist.'.
     */
    private void validateRuleRequest(RuleRequestResponse request, boolean validateOptionalFields) throws BadRequestException {
        // Copied into an ArrayList because more errors are appended below.
        final List<String> errors = new ArrayList<>(sigmaRuleParser.validate(request.ruleSource(), validateOptionalFields).errors());
        errors.addAll(validateTimes(request));
        errors.addAll(validateNotifications(request.notifications()));
        errors.addAll(validateStreams(request.streams()));
        if (request.useCronScheduling()) {
            final String cronValidationError = validateCronExpression(request.cronExpression());
            if (cronValidationError != null) {
                errors.add(cronValidationError);
            }
        }
        if (!errors.isEmpty()) {
            throw new BadRequestException("Sigma rule validation failed: " + String.join(", ", errors));
        }
    }

    /**
     * Bulk config updates only change notifications, so only those are checked.
     */
    private void validateConfigUpdateRequest(BulkConfigUpdateRequest request) {
        final List<String> errors = validateNotifications(request.notifications());
        if (!errors.isEmpty()) {
            throw new BadRequestException("Sigma rule validation failed: " + String.join(", ", errors));
        }
    }

    /**
     * Always validates optional fields too, as update does.
     */
    public SigmaRuleValidationResponse validate(String source) {
        return sigmaRuleParser.validate(source, true);
    }

    /**
     * Validates each regular entry of an uploaded zip on its own and reports it by entry name,
     * without saving anything. Directories and macOS metadata entries are skipped. An IOException
     * while reading the archive becomes a BadRequestException.
     */
    public SigmaRuleZipValidationResponse validateZip(FormDataBodyPart file) {
        final SigmaRuleZipValidationResponse.Builder zipValidation = SigmaRuleZipValidationResponse.builder();
        final List<SigmaRuleZipValidationResponse.FileValidation> fileValidations = new ArrayList<>();
        ZipEntry entry;
        try (ZipInputStream zipStream = new ZipInputStream(file.getEntityAs(InputStream.class))) {
            while ((entry = zipStream.getNextEntry()) != null) {
                if (!entry.isDirectory() && !entry.getName().startsWith(MACOS_METADATA_DIR)) {
                    // Reading a ZipInputStream stops at the end of the current entry, so this
                    // yields just that file's text, decoded with UTF-8.
                    final SigmaRuleValidationResponse validation = sigmaRuleParser.validate(IOUtils.toString(zipStream, StandardCharsets.UTF_8), true);
                    fileValidations.add(SigmaRuleZipValidationResponse.FileValidation.builder()
                            .fileName(entry.getName())
                            .errors(validation.errors())
                            .isTemporal(validation.isTemporal())
                            .build());
                }
            }
        } catch (IOException e) {
            throw new BadRequestException(f("Failed to open zip file: %s", formatMessageCause(e)), e);
        }
        return zipValidation.results(fileValidations).build();
    }

    /**
     * Each bound is checked independently, so one value can produce two messages. Example with a 1
     * minute minimum: executeEveryMs 0 gives both the 'cannot be 0 or negative' and the 'less than
     * minimum' errors, while 60000 gives none. A searchWithinMs equal to the maximum passes, since
     * the check is strictly greater.
     */
    private List<String> validateTimes(RuleRequestResponse request) {
        final List<String> errors = new ArrayList<>();
        // Check that times are positive.
        if (request.searchWithinMs() <= 0) {
            errors.add(f("The supplied 'Search within the last' time [%d]ms cannot be 0 or negative.",
                    request.searchWithinMs()));
        }
        if (request.searchWithinMs() > maxSearchInterval.toMilliseconds()) {
            errors.add(f("'Search within the last' time cannot be greater than max search interval %s.", maxSearchInterval.toString()));
        }
        if (request.executeEveryMs() <= 0) {
            errors.add(f("The supplied 'Execute every' time [%d]ms cannot be 0 or negative.",
                    request.executeEveryMs()));
        }
        if (request.executeEveryMs() < minExecutionInterval.toMilliseconds()) {
            errors.add(f("'Execute every' time cannot be less than minimum execution interval of %s.", minExecutionInterval.toString()));
        }
        return errors;
    }

    /**
     * Blank IDs are ignored here, as create drops them later. Each remaining ID is looked up once;
     * an ID listed twice and missing produces two identical messages.
     */
    private List<String> validateNotifications(Collection<String> notificationsIds) {
        return notificationsIds.stream()
                .filter(n -> !n.trim().isEmpty())
                .filter(n -> dbNotificationService.get(n).isEmpty())
                .map(n -> f("Notification with ID [%s] does not exist.", n)).toList();
    }

    /**
     * Blank IDs are skipped. Only NotFoundException from load marks a stream as missing; any other
     * exception propagates to the caller.
     */
    private List<String> validateStreams(Collection<String> streamIds) {
        final List<String> errors = new ArrayList<>();
        streamIds.forEach(s -> {
            try {
                if (!s.trim().isEmpty()) {
                    streamService.load(s);
                }
            } catch (NotFoundException e) {
                errors.add(f("Stream with ID [%s] does not exist.", s));
            }
        });
        return errors;
    }

    /**
     * Validate a cron expression by using CronUtils.
     *
     * @param expression Cron expression to validate
     * @return The error if validation failed or null on success.
     */
    private String validateCronExpression(String expression) {
        // Only IllegalArgumentException is turned into an error string, and its message is what
        // the caller shows.
        try {
            CronUtils.validateExpression(expression);
            return null;
        } catch(IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /**
     * Plain lookup: empty when not found, and filters are not refetched, unlike get.
     */
    public Optional<SigmaRuleDto> getAsOptional(String id) {
        return dbRuleService.get(id);
    }

    /**
     * Throws the JAX-RS NotFoundException, written out in full because the database
     * NotFoundException is the one imported.
     */
    private SigmaRuleDto find(String id) {
        final Optional<SigmaRuleDto> sigmaRuleDtoOptional = dbRuleService.get(id);
        if (sigmaRuleDtoOptional.isEmpty()) {
            throw new jakarta.ws.rs.NotFoundException("Could not find Sigma rule " + id);
        }
        return getSigmaRuleWithRefetchedFilters(sigmaRuleDtoOptional.get());
    }

    /**
     * Imports rules whose sources are stored as files under each rule's ID. One buffer is reused:
     * each file is loaded into it, decoded as UTF-8 and passed to create, and the reset in finally
     * empties it so the next file does not append to the previous text. Each failure adds one
     * error and the loop continues.
     */
    public RuleImportResponse importRules(EntitySharesService entitySharesService,
                                          Optional<EntityShareRequest> shareRequest,
                                          RuleImportRequest request,
                                          User user) {
        LOG.info("Beginning to import [{}] sigma rules.", request.rules().size());
        final List<String> errors = new ArrayList<>();
        final AtomicInteger successCount = new AtomicInteger();
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (RuleImportRequest.RuleConfiguration rule : request.rules()) {
            gridFSFileService.loadFileStream(rule.id(), outputStream);
            try {
                final RuleRequestResponse created = create(RuleRequestResponse.builder()
                        .remediationSteps(rule.remediationSteps())
                        .streams(rule.streams())
                        .streamCategories(rule.streamCategories())
                        .notifications(rule.notifications())
                        .searchWithinMs(rule.searchWithinMs())
                        .executeEveryMs(rule.executeEveryMs())
                        .useCronScheduling(rule.useCronScheduling())
                        .cronExpression(rule.cronExpression())
                        .cronTimezone(rule.cronTimezone())
                        .ruleSource(outputStream.toString(StandardCharsets.UTF_8))
                        .filters(rule.filters())
                        .eventProcedureId(rule.eventProcedureId())
                        .build(),
                        user);
                // Sharing is applied after creation because it needs the new rule's ID.
                shareRequest.ifPresent(theShareRequest ->
                        entitySharesService.updateEntityShares(SigmaModule.SIGMA_RULE, created.id(), theShareRequest, user));
                successCount.incrementAndGet();
            } catch (Exception e) {
                final String error = f("Failed to create Sigma rule [%s]: [%s]",
                        rule.id(),
                        formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            } finally {
                outputStream.reset();
            }
        }

        LOG.info("Finished importing Sigma rules. Successes [{}] Failures [{}].", successCount.get(), errors.size());

        return RuleImportResponse.builder()
                .successCount(successCount.get())
                .failureCount(errors.size())
                .errors(errors)
                .build();
    }

    public record FileResponse(String fileName, StreamingOutput output) {
    }

    /**
     * Returns null when no ID matches, a single .yml file for exactly one rule, and a zip
     * otherwise. The bytes are written only when the StreamingOutput runs, using the list captured
     * here.
     */
    public FileResponse downloadRules(Set<String> ruleIds) {
        final java.util.stream.Stream<SigmaRuleDto> rules = dbRuleService.streamByIds(ruleIds);
        final List<SigmaRuleDto> ruleList = rules.toList();
        if (ruleList.isEmpty()) {
            return null;

        } else if (ruleList.size() == 1) {
            // If single rule requested to download, respond with it in a .yml file.
            final SigmaRuleDto rule = ruleList.get(0);
            final String fileName = prepareRuleFileName(rule.title());
            // Encoded as UTF-8, matching the UTF-8 decoding on upload.
            return new FileResponse(fileName, os -> os.write(rule.ruleSource().getBytes(StandardCharsets.UTF_8)));

        } else {
            // Else, respond with a zip folder containing each single rule in a .yml file.
            return new FileResponse(SIGMA_RULES_ZIP_NAME, os -> {
                // Closing the ZipOutputStream at the end finishes the archive and closes the
                // response stream as well; without it the zip would be incomplete.
                final ZipOutputStream out = new ZipOutputStream(os);
                ruleList.forEach(r -> {
                    // Titles that reduce to the same file name make putNextEntry throw a
                    // ZipException, so the later rule is logged and left out of the archive.
                    final ZipEntry e = new ZipEntry(prepareRuleFileName(r.title()));
                    try {
                        out.putNextEntry(e);
                        final byte[] data = r.ruleSource().getBytes(StandardCharsets.UTF_8);
                        out.write(data, 0, data.length);
                        out.closeEntry();
                    } catch (IOException ex) {
                        LOG.error("Failed to add rule [{}] to the zip file. Skipping...", r.title());
                    }
                });
                out.close();
            });
        }
    }

    /**
     * Example: "Suspicious Shell Download!" becomes "SuspiciousShellDownload.yml"; only letters,
     * digits and underscores survive.
     */
    private static String prepareRuleFileName(String title) {
        // Remove all special characters, then suffix with .yml
        return title.replaceAll("\\W+", "").concat(".yml");
    }

    /**
     * Matches each file part to its configuration by the part's file name; a part with no
     * configuration is reported and skipped. Zip parts are read entry by entry, YAML parts are
     * read whole, and other media types are reported. The count mismatch check only logs, so
     * processing continues either way.
     */
    public RuleImportResponse upload(Map<String, RuleUploadConfiguration> fileConfigMap, List<FormDataBodyPart> files, User user) {
        final int ruleSize = fileConfigMap.size();
        LOG.debug("Beginning to upload [{}] sigma rules.", ruleSize);
        if (ruleSize != files.size()) {
            LOG.error("Did not receive equal number of body.rules [{}] and file objects [{}]. One of each must be provided.",
                    ruleSize, files.size());
        }
        final List<String> errors = new ArrayList<>();
        int successCount = 0;
        for (FormDataBodyPart filePart : files) {
            final String fileName = filePart.getContentDisposition().getFileName();
            final RuleUploadConfiguration config = fileConfigMap.get(fileName);
            if (config == null) {
                errors.add(f("Did not receive a configuration for file [%s].", fileName));
                continue;
            }
            final Optional<EntityShareRequest> shareRequest = Optional.ofNullable(config.shareRequest());
            if (filePart.getMediaType().equals(ZIP_MEDIA_TYPE)) {
                LOG.debug("Processing zip file [{}]...", fileName);
                ZipEntry entry;
                try (ZipInputStream zipStream = new ZipInputStream(filePart.getEntityAs(InputStream.class))) {
                    while ((entry = zipStream.getNextEntry()) != null) {
                        if (!entry.isDirectory() && !entry.getName().startsWith(MACOS_METADATA_DIR)) {
                            LOG.debug("Processing zip file entry [{}]...", entry.getName());
                            // Every entry of one archive uses the archive's configuration and
                            // share request; the running count is replaced by what createRule
                            // returns.
                            successCount = createRule(shareRequest, entry.getName(), config, zipStream, successCount, user, errors);
                        }
                    }
                } catch (IOException e) {
                    final String error = f("Failed to open zip file [%s]: %s", fileName, formatMessageCause(e));
                    errors.add(error);
                    LOG.error(error, e);
                }
            } else if (YAML_MEDIA_TYPES.contains(filePart.getMediaType())) {
                successCount = createRule(shareRequest, fileName, config, filePart.getEntityAs(InputStream.class), successCount, user, errors);
            } else {
                final String error = f("File [%s] had an unsupported media type: %s.", fileName, filePart.getMediaType());
                errors.add(error);
                LOG.error(error);
            }
        }
        LOG.debug("Finished uploading Sigma rules. Successes [{}] Failures [{}].", successCount, errors.size());
        return RuleImportResponse.builder()
                .successCount(successCount)
                .failureCount(errors.size())
                .errors(errors)
                .build();
    }

    /**
     * Reads the whole stream as text and creates one rule from it. Returns successCount unchanged
     * on any failure and one more on success; since the int is passed by value, callers must use
     * the returned value. Read failures and creation failures get different messages.
     */
    private int createRule(Optional<EntityShareRequest> shareRequest,
                           String fileName,
                           RuleUploadConfiguration config,
                           InputStream fileStream,
                           int successCount, User user,
                           List<String> errors) {
        final String ruleSource;
        try {
            // The file is decoded with UTF-8, as downloads encode with UTF-8.
            ruleSource = IOUtils.toString(fileStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            final String error = f("Failed to read data for file [%s]: %s", fileName, formatMessageCause(e));
            errors.add(error);
            LOG.error(error, e);
            return successCount;
        }
        try {
            final RuleRequestResponse created = create(RuleRequestResponse.builder()
                            .remediationSteps(config.remediationSteps())
                            .streams(config.streams())
                            .streamCategories(config.streamCategories())
                            .notifications(config.notifications())
                            .searchWithinMs(config.searchWithinMs())
                            .executeEveryMs(config.executeEveryMs())
                            .useCronScheduling(config.useCronScheduling())
                            .cronExpression(config.cronExpression())
                            .cronTimezone(config.cronTimezone())
                            .ruleSource(ruleSource)
                            .filters(config.filters())
                            .eventProcedureId(config.eventProcedureId())
                            .build(),
                    user);
            // The shares service is obtained from the provider only when a share request is
            // present.
            shareRequest.ifPresent(theShareRequest ->
                    entitySharesServiceProvider.get().updateEntityShares(SigmaModule.SIGMA_RULE, created.id(), theShareRequest, user));
            successCount++;
        } catch (Exception e) {
            final String error = f("Failed to upload Sigma rule [%s]: %s", fileName, formatMessageCause(e));
            errors.add(error);
            LOG.error(error, e);
        }
        return successCount;
    }

    /**
     * Returns a copy with refetched filters only when the refetcher is turned on; otherwise the
     * same DTO is returned.
     */
    private SigmaRuleDto getSigmaRuleWithRefetchedFilters(SigmaRuleDto sigmaRule) {
        if (searchFiltersRefetcher.turnedOn()) {
            return sigmaRule.toBuilder().filters(searchFiltersRefetcher.reFetch(sigmaRule.filters())).build();
        } else {
            return sigmaRule;
        }
    }

    /**
     * Asks the database for distinct values of the requested fields; a null result gives the empty
     * summary. Level and status names are lowercased with Locale.ENGLISH so the output does not
     * depend on the default locale. Fields not requested come back as null rather than empty sets,
     * the first slot is always null and enabled is passed through.
     */
    public SigmaRuleFilterOptionsSummary filterOptions(List<String> fields) {
        SigmaRuleFilterOptions options = dbRuleService.distinctFieldValues(fields);
        if (options == null) {
            return SigmaRuleFilterOptionsSummary.emptyFilterOptions();
        }
        Set<Level> levels = new HashSet<>();
        Set<Status> statuses = new HashSet<>();
        // Null value lists from the database leave the matching set empty instead of failing.
        if (options.level() != null) {
            levels.addAll(options.level());
        }
        if (options.status() != null) {
            statuses.addAll(options.status());
        }
        return new SigmaRuleFilterOptionsSummary(
                null,
                fields.contains("level") ? levels.stream().map(l -> l.name().toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet()) : null,
                fields.contains("status") ? statuses.stream().map(s -> s.name().toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet()) : null,
                options.enabled()
        );
    }

    /**
     * The actions performBulkAction can apply; their lowercased names appear in its error
     * messages.
     */
    public enum BulkAction {
        ENABLE,
        DISABLE,
        DELETE
    }
}
