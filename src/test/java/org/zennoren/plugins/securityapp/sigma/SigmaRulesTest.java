/*
 * Exercises SigmaRuleService against the test server's database, checking what each call leaves in
 * the rule, event definition, schedule and grant collections. The static helpers build Sigma YAML
 * sources, request builders and zip archives, and insert bare streams and notifications that rules
 * can reference. The instance helpers read stored rules and follow them to their definitions.
 * setUp empties the rule, definition, grant and schedule collections before each test, so every
 * test starts with no rules. Streams and notifications are not cleared, but each insert gets a
 * fresh ObjectId, so they never collide.
 */
package org.zennoren.plugins.securityapp.sigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.mongodb.client.gridfs.GridFSBuckets;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.streams.events.StreamDeletedEvent;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.graylog2.contentpacks.ContentPackService;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackUninstallation;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventDefinitionHandler;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.illuminate.installation.PreservedEntityService;
import org.zennoren.plugins.securityapp.sigma.contentpack.SigmaRuleFacade;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.rest.BulkConfigUpdateRequest;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportRequest;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleRequestResponse;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleZipValidationResponse;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

class SigmaRulesTest {
    /**
     * 300,000 ms is 5 × 60 × 1000, or five minutes. request() uses it for both the search window
     * and the execution interval.
     */
    static final long FIVE_MINUTES = 300_000;

    /**
     * Re-read from the injector in setUp before each test, along with the two fields below.
     */
    SigmaRuleService service;
    DBEventDefinitionService definitions;
    User admin;

    /**
     * Builds a Sigma detection rule. A null id leaves out the id line, so the rule has no Sigma
     * id. The name is the title lower-cased with spaces turned into underscores, so "Failed Admin
     * Login" becomes "failed_admin_login". The hunting.query tag, the description and the
     * EventID/startswith selection are what later tests expect back as isHuntingQuery, the
     * definition description and the query "(EventID:4625 AND User:adm*)".
     */
    static String detection(String id, String title, String level) {
        return "title: " + title + "\n" + (id == null ? "" : "id: " + id + "\n") + "name: " + title.toLowerCase().replace(' ', '_')
                + "\nlevel: " + level + "\nstatus: test\ntags: [hunting.query]\ndescription: Watches logins\n"
                + "logsource: {product: windows}\ndetection:\n  selection:\n    EventID: 4625\n    User|startswith: adm\n  condition: selection\n";
    }

    /**
     * Returns an unbuilt builder, so callers can add streams, notifications or other limits before
     * build().
     */
    static RuleRequestResponse.Builder request(String source) {
        return RuleRequestResponse.builder().ruleSource(source).searchWithinMs(FIVE_MINUTES).executeEveryMs(FIVE_MINUTES);
    }

    /**
     * Each map entry becomes one zip entry with UTF-8 content. Map.of has no fixed iteration
     * order, so entry order varies between runs. The try block closes the ZipOutputStream before
     * toByteArray, which writes the archive's central directory; bytes read earlier would not form
     * a complete zip.
     */
    static byte[] zip(Map<String, String> entries) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The driver fills _id on insert, so its hex form can be used as the id of an existing stream.
     */
    static String stream(String title) {
        final Document stream = new Document("title", title);
        TestServer.collection("streams").insertOne(stream);
        return stream.getObjectId("_id").toHexString();
    }

    /**
     * Same as stream(): inserts a title-only document so a rule can name an existing notification.
     */
    static String notification(String title) {
        final Document notification = new Document("title", title);
        TestServer.collection("event_notifications").insertOne(notification);
        return notification.getObjectId("_id").toHexString();
    }

    /**
     * Reads straight from DBSigmaRuleService, so it sees the stored state rather than a service
     * response. orElseThrow fails the test if the rule is gone.
     */
    SigmaRuleDto stored(String id) {
        return TestServer.injector().getInstance(DBSigmaRuleService.class).get(id).orElseThrow();
    }

    /**
     * Follows the rule's stored eventDefinitionId. This fails the test if the definition is
     * missing.
     */
    EventDefinitionDto definitionOf(String ruleId) {
        return definitions.get(stored(ruleId).eventDefinitionId()).orElseThrow();
    }

    /**
     * Counts schedule documents for the definition. Tests read any count above zero as the
     * definition being scheduled.
     */
    static boolean scheduled(String definitionId) {
        return TestServer.collection(EventDefinitionHandler.SCHEDULES_COLLECTION_NAME).countDocuments(new Document("event_definition_id", definitionId)) > 0;
    }

    @SuppressWarnings("unchecked")
    static List<String> titles(Map<String, Object> page) {
        // The unchecked cast relies on the page map holding a list of SigmaRuleSummary under
        // "sigma_rules".
        return ((List<SigmaRuleSummary>) page.get("sigma_rules")).stream().map(SigmaRuleSummary::title).toList();
    }

    @BeforeEach
    void setUp() {
        service = TestServer.injector().getInstance(SigmaRuleService.class);
        definitions = TestServer.injector().getInstance(DBEventDefinitionService.class);
        admin = TestServer.user(TestServer.ADMIN);
        for (String name : List.of(DBSigmaRuleService.COLLECTION_NAME, DBEventDefinitionService.COLLECTION_NAME, "grants",
                EventDefinitionHandler.SCHEDULES_COLLECTION_NAME)) {
            TestServer.collection(name).deleteMany(new Document());
        }
    }

    @Test
    void createsAndUpdatesRulesWithTheirEventDefinitions() throws Exception {
        final String streamId = stream("Windows");
        final String notificationId = notification("Mail SOC");
        // The stream set includes a blank id. The stored rule keeps only streamId, so blank
        // entries are dropped.
        final RuleRequestResponse created = service.create(request(detection("11111111-1111-1111-1111-111111111111", "Failed Admin Login", "high"))
                .streams(Set.of(streamId, " ")).notifications(Set.of(notificationId)).build(), admin);

        final SigmaRuleDto rule = stored(created.id());
        // New rules start disabled, so no schedule exists yet (checked below).
        assertFalse(rule.enabled());
        assertEquals(Set.of(streamId), rule.streams());
        assertEquals(Set.of(notificationId), created.notifications());
        final EventDefinitionDto definition = definitionOf(created.id());
        assertEquals("Sigma: Failed Admin Login", definition.title());
        // Level "high" gives priority 3. After the update, "low" gives priority 1.
        assertEquals(3, definition.priority());
        assertEquals("Watches logins", definition.description());
        final SigmaEventProcessorConfig config = (SigmaEventProcessorConfig) definition.config();
        assertEquals("sigma-v1", config.type());
        assertEquals(created.id(), config.sigmaRuleId());
        assertFalse(scheduled(definition.id()));
        // The creating user gets exactly one "own" grant on the rule's GRN.
        assertEquals(1, TestServer.collection("grants").countDocuments(new Document("target", SigmaModule.SIGMA_RULE.toGRN(created.id()))
                .append("capability", "own")));

        service.enable(created.id(), admin);
        // The update runs after enable, so the rule must stay enabled and keep the same definition
        // id while the title and priority change.
        final RuleRequestResponse updated = service.update(created.id(), request(detection("11111111-1111-1111-1111-111111111111", "Failed Root Login", "low"))
                .notifications(Set.of()).build(), admin);
        assertEquals(created.id(), updated.id());
        assertTrue(stored(created.id()).enabled());
        assertEquals(definition.id(), stored(created.id()).eventDefinitionId());
        assertEquals("Sigma: Failed Root Login", definitionOf(created.id()).title());
        assertEquals(1, definitionOf(created.id()).priority());
        assertTrue(scheduled(definition.id()));

        // A missing definition is made again under the id the rule holds.
        definitions.delete(definition.id());
        // The rule is still enabled from the earlier enable call, so the remade definition is also
        // expected to be scheduled.
        service.update(created.id(), request(detection("11111111-1111-1111-1111-111111111111", "Failed Root Login", "low")).build(), admin);
        final EventDefinitionDto recreated = definitionOf(created.id());
        assertEquals("Sigma: Failed Root Login", recreated.title());
        assertTrue(scheduled(recreated.id()));
    }

    @Test
    void refusesInvalidDuplicateAndUnknownRules() throws Exception {
        // One request carries six faults: broken YAML, a zero window, a 1000 ms interval, unknown
        // notification and stream ids (fresh ObjectIds never inserted), and an unparseable cron
        // expression. All of them must be reported together in one exception message.
        final BadRequestException invalid = assertThrows(BadRequestException.class, () -> service.create(RuleRequestResponse.builder()
                .ruleSource("title: [broken").searchWithinMs(0).executeEveryMs(1000).notifications(Set.of(new ObjectId().toHexString()))
                .streams(Set.of(new ObjectId().toHexString())).useCronScheduling(true).cronExpression("every day").build(), admin));
        for (String part : List.of("YAML", "cannot be 0 or negative", "minimum execution interval", "Notification with ID",
                "Stream with ID", "cron expression")) {
            assertTrue(invalid.getMessage().contains(part), part + " in " + invalid.getMessage());
        }
        // 31L keeps the arithmetic in long. In int, 31 × 24 × 3600 × 1000 = 2,678,400,000 would
        // overflow past 2,147,483,647. The service refuses this 31-day window.
        assertThrows(BadRequestException.class, () -> service.create(request(detection(null, "Wide", "low")).searchWithinMs(31L * 24 * 3600 * 1000).build(), admin));

        final String source = detection("22222222-2222-2222-2222-222222222222", "Twice", "low");
        service.create(request(source).build(), admin);
        // Creating the same source twice repeats its Sigma id, and the exception message names
        // that id.
        final DuplicateRuleException duplicate = assertThrows(DuplicateRuleException.class, () -> service.create(request(source).build(), admin));
        assertTrue(duplicate.getMessage().contains("22222222-2222-2222-2222-222222222222"));
        // Rules without a Sigma id do not collide.
        service.create(request(detection(null, "No id", "low")).build(), admin);
        service.create(request(detection(null, "No id either", "low")).build(), admin);

        // A fresh ObjectId matches no stored rule, so both get and update report not found.
        final String unknown = new ObjectId().toHexString();
        assertThrows(NotFoundException.class, () -> service.get(unknown));
        assertThrows(NotFoundException.class, () -> service.update(unknown, request(source).build(), admin));
    }

    @Test
    void enablesDisablesAndDeletesRules() throws Exception {
        final String id = service.create(request(detection(null, "Switch", "medium")).build(), admin).id();
        final String definitionId = stored(id).eventDefinitionId();

        service.enable(id, admin);
        assertTrue(scheduled(definitionId));
        // Disabling removes the schedule and clears the stored enabled flag.
        service.disable(id);
        assertFalse(scheduled(definitionId));
        assertFalse(stored(id).enabled());

        definitions.delete(definitionId);
        // Enabling after the definition was deleted makes a new one, read back through the rule,
        // and schedules it.
        service.enable(id, admin);
        final String recreatedId = stored(id).eventDefinitionId();
        assertTrue(scheduled(recreatedId));

        final String unknown = new ObjectId().toHexString();
        // Bulk delete goes on past the unknown id and returns one error for it. The real rule is
        // removed together with its definition and grants, leaving the rule collection empty.
        final List<String> errors = service.performBulkAction(SigmaRuleService.BulkAction.DELETE, List.of(id, unknown), admin);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains(unknown));
        assertTrue(definitions.get(recreatedId).isEmpty());
        assertEquals(0, TestServer.collection("grants").countDocuments(new Document("target", SigmaModule.SIGMA_RULE.toGRN(id))));
        assertEquals(0, TestServer.collection(DBSigmaRuleService.COLLECTION_NAME).countDocuments());
    }

    @Test
    void readsListsAndSummarizesRules() throws Exception {
        // 7,200,000 ms is a two-hour interval.
        final String id = service.create(request(detection(null, "Hunt Admins", "critical")).executeEveryMs(7_200_000).build(), admin).id();
        service.create(request(detection(null, "Other", "low")).build(), admin);

        final SigmaRuleSummary summary = service.getRule(id);
        assertEquals("(EventID:4625 AND User:adm*)", summary.query());
        assertTrue(summary.isHuntingQuery());
        assertFalse(summary.useEventDefinitionReplay());
        assertEquals("critical", summary.level());
        assertEquals(List.of(id), service.getRuleIdsByEventDefinitionId(stored(id).eventDefinitionId()));

        // The query "hunt" matches only "Hunt Admins", yet grand_total is 2, so it counts every
        // stored rule, not only the matches.
        final Map<String, Object> page = service.findPaginated("hunt", DateTimeZone.UTC, 1, 10, SortOrder.ASCENDING, "title", rule -> true).toMap();
        assertEquals(List.of("Hunt Admins"), titles(page));
        assertEquals(2L, page.get("grand_total"));
        // Descending title order puts "Other" before "Hunt Admins". A predicate that rejects every
        // rule gives an empty page.
        assertEquals(List.of("Other", "Hunt Admins"), titles(service.findPaginated("", DateTimeZone.UTC, 1, 10, SortOrder.DESCENDING, "title",
                rule -> true).toMap()));
        assertEquals(List.of(), titles(service.findPaginated("", DateTimeZone.UTC, 1, 10, SortOrder.ASCENDING, "title", rule -> false).toMap()));

        // Only level and enabled are requested. Level gives the distinct stored levels, and
        // status, not requested, comes back null.
        final var options = service.filterOptions(List.of("level", "enabled"));
        assertEquals(Set.of("critical", "low"), options.level());
        assertNull(options.status());
        assertThrows(NotFoundException.class, () -> service.getRule(new ObjectId().toHexString()));
    }

    @Test
    void validatesRulesAndZips() throws Exception {
        assertEquals(List.of(), service.validate(detection("33333333-3333-3333-3333-333333333333", "Fine", "low")).errors());
        // The condition names "b", which the detection does not define, so validation reports
        // errors.
        assertFalse(service.validate("title: x\ndetection:\n  a: {x: 1}\n  condition: b\n").errors().isEmpty());

        // The __MACOSX entry is skipped by validateZip, so results name only good.yml and bad.yml.
        // "title: only" still gets a result entry.
        final byte[] archive = zip(Map.of("good.yml", detection("33333333-3333-3333-3333-333333333333", "Fine", "low"),
                "__MACOSX/good.yml", "junk", "bad.yml", "title: only"));
        final SigmaRuleZipValidationResponse results = Multipart.receive(archive, "application/zip", "rules.zip", part -> service.validateZip(part));
        assertEquals(Set.of("good.yml", "bad.yml"), results.results().stream().map(SigmaRuleZipValidationResponse.FileValidation::fileName).collect(java.util.stream.Collectors.toSet()));
        // The archive cut to 60 bytes cannot be read as a zip and is refused as a bad request.
        assertThrows(BadRequestException.class, () -> Multipart.receive(java.util.Arrays.copyOf(archive, 60), "application/zip", "cut.zip",
                part -> service.validateZip(part)));
    }

    @Test
    void uploadsImportsAndDownloadsRules() throws Exception {
        // The share request in this upload configuration is what later yields the team:soc grant
        // on the uploaded rule.
        final var config = new org.zennoren.plugins.securityapp.sigma.rest.RuleUploadConfiguration(null, Set.of(), Set.of(), Set.of(),
                FIVE_MINUTES, FIVE_MINUTES, false, null, null, List.of(), null,
                new org.zennoren.security.shares.EntityShareRequest(Map.of("grn::::team:soc", "view")));
        // The zip holds one valid and one invalid file, giving one success and one failure.
        final RuleImportResponse uploaded = Multipart.receive(zip(Map.of("a.yml", detection(null, "Zip One", "low"), "b.yml", "title: bad")),
                "application/zip", "rules.zip", part -> service.upload(Map.of("rules.zip", config), List.of(part), admin));
        assertEquals(1, uploaded.successCount());
        assertEquals(1, uploaded.failureCount());
        final RuleImportResponse yaml = Multipart.receive(detection(null, "Yaml One", "low").getBytes(StandardCharsets.UTF_8), "application/yaml",
                "one.yml", part -> service.upload(Map.of("one.yml", config), List.of(part), admin));
        assertEquals(1, yaml.successCount());
        // Configurations are looked up by the part's file name. A text/plain part is refused for
        // its media type even though its name has a configuration.
        final RuleImportResponse refused = Multipart.receive("x".getBytes(StandardCharsets.UTF_8), "text/plain", "one.yml",
                part -> service.upload(Map.of("other.yml", config, "one.yml", config), List.of(part), admin));
        assertEquals(0, refused.successCount());
        assertTrue(refused.errors().get(0).contains("unsupported media type"));
        // No configuration for "lost.yml" gives that error instead of a parse attempt.
        assertTrue(Multipart.receive("x".getBytes(StandardCharsets.UTF_8), "application/yaml", "lost.yml",
                part -> service.upload(Map.of(), List.of(part), admin)).errors().get(0).contains("Did not receive a configuration"));
        final String zipRuleId = service.streamAll().filter(rule -> rule.title().equals("Zip One")).findFirst().orElseThrow().id();
        assertEquals(1, TestServer.collection("grants").countDocuments(new Document("target", SigmaModule.SIGMA_RULE.toGRN(zipRuleId))
                .append("grantee", "grn::::team:soc")));

        // Files stored in GridFS are imported by the hex of their ObjectId. The good one succeeds
        // and the bad one fails.
        final var bucket = GridFSBuckets.create(TestServer.database());
        final ObjectId good = bucket.uploadFromStream("good.yml", new ByteArrayInputStream(detection(null, "Imported", "low").getBytes(StandardCharsets.UTF_8)));
        final ObjectId bad = bucket.uploadFromStream("bad.yml", new ByteArrayInputStream("title: bad".getBytes(StandardCharsets.UTF_8)));
        final RuleImportResponse imported = service.importRules(null, java.util.Optional.empty(), new RuleImportRequest(List.of(
                new RuleImportRequest.RuleConfiguration(good.toHexString(), null, Set.of(), Set.of(), Set.of(), FIVE_MINUTES, FIVE_MINUTES, false, null, null, List.of(), null),
                new RuleImportRequest.RuleConfiguration(bad.toHexString(), null, Set.of(), Set.of(), Set.of(), FIVE_MINUTES, FIVE_MINUTES, false, null, null, List.of(), null))), admin);
        assertEquals(1, imported.successCount());
        assertEquals(1, imported.failureCount());

        // A single rule downloads as its original source, named after the title with spaces
        // removed: "Zip One" becomes "ZipOne.yml".
        final SigmaRuleService.FileResponse one = service.downloadRules(Set.of(zipRuleId));
        assertEquals("ZipOne.yml", one.fileName());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        one.output().write(out);
        assertEquals(detection(null, "Zip One", "low"), out.toString(StandardCharsets.UTF_8));
        // Several rules come as sigma-rules.zip. Three rules exist here (Zip One, Yaml One,
        // Imported), so the archive has three entries.
        final SigmaRuleService.FileResponse all = service.downloadRules(service.streamAll().map(SigmaRuleDto::id).collect(java.util.stream.Collectors.toSet()));
        assertEquals("sigma-rules.zip", all.fileName());
        final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        all.output().write(zipped);
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipped.toByteArray()))) {
            while (in.getNextEntry() != null) {
                entries++;
            }
        }
        assertEquals(3, entries);
        // An id with no stored rule gives null rather than an empty file.
        assertNull(service.downloadRules(Set.of(new ObjectId().toHexString())));
    }

    @Test
    void addsNotificationsInBulk() throws Exception {
        final String first = notification("First");
        final String second = notification("Second");
        final String id = service.create(request(detection(null, "Bulk", "low")).notifications(Set.of(first)).build(), admin).id();

        // Bulk update adds to the existing notifications: {first} plus {second} gives both.
        assertEquals(1, service.performBulkConfigUpdate(new BulkConfigUpdateRequest(List.of(id), Set.of(second)), admin).successCount());
        assertEquals(Set.of(first, second), definitionOf(id).notifications().stream().map(EventNotificationHandler.Config::notificationId)
                .collect(java.util.stream.Collectors.toSet()));
        // A missing definition is made again under the id the rule holds.
        definitions.delete(stored(id).eventDefinitionId());
        // After the definition is deleted, the remade one holds only the notification given now,
        // so second does not come back.
        assertEquals(1, service.performBulkConfigUpdate(new BulkConfigUpdateRequest(List.of(id), Set.of(first)), admin).successCount());
        assertEquals(List.of(first), definitionOf(id).notifications().stream().map(EventNotificationHandler.Config::notificationId).toList());
        // An unknown notification id makes the whole bulk update throw instead of counting a
        // failure.
        assertThrows(BadRequestException.class, () -> service.performBulkConfigUpdate(
                new BulkConfigUpdateRequest(List.of(id), Set.of(new ObjectId().toHexString())), admin));
    }

    @Test
    void keepsTheDefinitionABulkUpdateMakesForARuleThatHadNone() throws Exception {
        // Creating a correlation rule that refers to a rule named "late" fails, but the rule
        // "Early" is still stored (found below through streamAll) without a definition.
        assertThrows(IllegalArgumentException.class, () -> service.create(request(
                SigmaDefinitionsTest.correlation("Early", "event_count", "late", "[User]", "{gte: 1}")).build(), admin));
        service.create(request(detection(null, "Late", "low")).build(), admin);
        final String id = service.streamAll().filter(rule -> rule.title().equals("Early")).findFirst().orElseThrow().id();
        // Once "Late" exists, the bulk update builds the missing definition for "Early" and keeps
        // it.
        assertEquals(1, service.performBulkConfigUpdate(new BulkConfigUpdateRequest(List.of(id), Set.of(notification("Mail"))), admin).successCount());
        assertEquals("Sigma: Early", definitionOf(id).title());
    }

    @Test
    void dropsADeletedStreamFromRulesAndDefinitions() throws Exception {
        final String kept = stream("Kept");
        final String gone = stream("Gone");
        final String id = service.create(request(detection(null, "Streams", "low")).streams(Set.of(kept, gone)).build(), admin).id();
        final EventBus bus = TestServer.injector().getInstance(EventBus.class);

        // Plain EventBus delivers on the posting thread, so the effects are visible as soon as
        // post returns. An unknown stream id changes nothing.
        bus.post(new StreamDeletedEvent(new ObjectId().toHexString()));
        assertEquals(Set.of(kept, gone), stored(id).streams());
        // Deleting a referenced stream removes it from both the stored rule and its definition's
        // processor config.
        bus.post(new StreamDeletedEvent(gone));
        assertEquals(Set.of(kept), stored(id).streams());
        assertEquals(Set.of(kept), ((SigmaEventProcessorConfig) definitionOf(id).config()).streams());
    }

    @Test
    void updatesTheDefinitionWithTheGivenNotifications() throws Exception {
        final String notificationId = notification("Only");
        final String id = service.create(request(detection(null, "Direct", "low")).build(), admin).id();
        // The definition's notifications become exactly the given set.
        service.updateEventDefinition(admin, stored(id), ImmutableSet.of(notificationId));
        assertEquals(List.of(notificationId), definitionOf(id).notifications().stream().map(EventNotificationHandler.Config::notificationId).toList());
    }

    @Test
    void keepsTheFiltersOfTheRuleAnUpgradeReplaces() throws Exception {
        final String id = service.create(request(detection(null, "Upgraded", "low")).build(), admin).id();
        final List<UsedSearchFilter> filters = List.of(new UsedSearchFilter.InlineQueryString(null, "Mine", "user:adm*"));
        // Mimics the rule an upgrade replaces: a copy with a different id and added filters,
        // passed in through the uninstallation's entity map.
        final SigmaRuleDto old = stored(id).toBuilder().id(new ObjectId().toHexString()).filters(filters).updatedAt(DateTime.now(DateTimeZone.UTC)).build();
        final ModelId entityId = ModelId.of("rule-entity");
        // The installation maps the same entity to the current rule, so its filters are copied
        // onto the stored rule and the definition config.
        TestServer.injector().getInstance(PreservedEntityService.class).handlePreservedFields(
                new ContentPackInstallation(null, ModelId.of("pack"), 2, Set.of(new NativeEntityDescriptor(entityId, ModelId.of(id), SigmaRuleFacade.TYPE_V1, "Upgraded")),
                        "", null, "admin"),
                List.of(new ContentPackUninstallation(Set.of(), Map.of(entityId, old), Map.of())));
        assertEquals(filters, stored(id).filters());
        assertEquals(filters, ((SigmaEventProcessorConfig) definitionOf(id).config()).filters());
    }

    @Test
    void keepsTheGrantsOfTheRuleAnUpgradeReplaces() throws Exception {
        final String oldId = service.create(request(detection(null, "Shared", "low")).build(), admin).id();
        // No Sigma id, so the same source can be created twice without a duplicate error.
        final String newId = service.create(request(detection(null, "Shared", "low")).build(), admin).id();
        final Document grant = new Document("grantee", "grn::::user:bob").append("capability", "manage");
        // The grant is copied before target is added. grant itself gets its target only at the
        // final count, pointing at the new rule.
        TestServer.collection("grants").insertOne(new Document(grant).append("target", SigmaModule.SIGMA_RULE.toGRN(oldId)));
        final ModelId entityId = ModelId.of("rule-entity");
        // Uninstalling the pack that holds the old rule yields the uninstallation record that
        // handlePreservedFields reads the old grants from.
        final ContentPackUninstallation removed = TestServer.injector().getInstance(ContentPackService.class).uninstallContentPack(
                new ContentPackInstallation(new ObjectId().toHexString(), ModelId.of("pack"), 1,
                        Set.of(new NativeEntityDescriptor(entityId, ModelId.of(oldId), SigmaRuleFacade.TYPE_V1, "Shared")), "", null, "admin"));
        TestServer.injector().getInstance(PreservedEntityService.class).handlePreservedFields(new ContentPackInstallation(null, ModelId.of("pack"), 2,
                Set.of(new NativeEntityDescriptor(entityId, ModelId.of(newId), SigmaRuleFacade.TYPE_V1, "Shared")), "", null, "admin"), List.of(removed));
        assertEquals(1, TestServer.collection("grants").countDocuments(grant.append("target", SigmaModule.SIGMA_RULE.toGRN(newId))));
    }
}
