/*
 * Integration tests against the shared TestServer that create Sigma rules through SigmaRuleService
 * and check the event definitions stored for them. setUp empties the rule and event definition
 * collections before each test, so references and duplicate checks see only that test's rules. The
 * tests cover how correlation rules resolve the rules they refer to, the series and conditions
 * built from correlation conditions, refusals of bad correlations, export and install as content
 * pack entities, and the Guice wiring of the module.
 */
package org.zennoren.plugins.securityapp.sigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityExcerpt;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.periodical.Periodical;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.events.conditions.Expr;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventProcessor;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.securityapp.sigma.contentpack.SigmaRuleFacade;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessorConfig;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Cardinality;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;

class SigmaDefinitionsTest {
    SigmaRuleService service;
    DBEventDefinitionService definitions;
    User admin;

    /**
     * Builds correlation YAML with a fresh random id, so repeated calls never collide. The
     * group-by and condition lines are left out when null. For example, ("X", "event_count", "r",
     * null, "{gte: 1}") gives the rules line followed directly by "  timespan: 10m" and then "
     * condition: {gte: 1}".
     */
    static String correlation(String title, String type, String rules, String groupBy, String condition) {
        return "title: " + title + "\nid: " + java.util.UUID.randomUUID() + "\nlevel: high\ncorrelation:\n  type: " + type + "\n  rules: " + rules
                + (groupBy == null ? "" : "\n  group-by: " + groupBy) + "\n  timespan: 10m\n" + (condition == null ? "" : "  condition: " + condition + "\n");
    }

    /**
     * Creates the rule as the admin user through the same request builder that SigmaRulesTest
     * uses, and returns the stored rule's id.
     */
    String create(String source) throws Exception {
        return service.create(SigmaRulesTest.request(source).build(), admin).id();
    }

    /**
     * Two lookups are needed: first the stored rule, to get its linked event definition id, then
     * the definition itself. orElseThrow fails the test if either is absent.
     */
    EventDefinitionDto definitionOf(String ruleId) {
        final SigmaRuleDto rule = TestServer.injector().getInstance(DBSigmaRuleService.class).get(ruleId).orElseThrow();
        return definitions.get(rule.eventDefinitionId()).orElseThrow();
    }

    @BeforeEach
    void setUp() {
        service = TestServer.injector().getInstance(SigmaRuleService.class);
        definitions = TestServer.injector().getInstance(DBEventDefinitionService.class);
        admin = TestServer.user(TestServer.ADMIN);
        // Leftover rules from other tests could otherwise satisfy or clash with the references and
        // fixed ids used below.
        TestServer.collection(DBSigmaRuleService.COLLECTION_NAME).deleteMany(new Document());
        TestServer.collection(DBEventDefinitionService.COLLECTION_NAME).deleteMany(new Document());
    }

    @Test
    void buildsCountAndTemporalCorrelationDefinitions() throws Exception {
        final String failedId = create(SigmaRulesTest.detection(null, "Failed Login", "low"));
        final String lockedId = create(SigmaRulesTest.detection("44444444-4444-4444-4444-444444444444", "Locked", "low"));

        // The rule refers to the first detection as failed_login, and the assertion shows this
        // resolves to failedId. The two bounds become an And over the series id "count-", with the
        // lt test listed before the gte test.
        final String countId = create(correlation("Many failures", "event_count", "failed_login", "[User]", "{gte: 5, lt: 10}"));
        final SigmaEventProcessorConfig count = (SigmaEventProcessorConfig) definitionOf(countId).config();
        assertEquals(failedId, count.correlatedRuleId());
        assertEquals(List.of("User"), count.groupBy());
        assertEquals(List.of(Count.builder().id("count-").build()), count.series());
        assertEquals(Expr.And.create(Expr.Lesser.create(Expr.NumberReference.create("count-"), Expr.NumberValue.create(10)),
                Expr.GreaterEqual.create(Expr.NumberReference.create("count-"), Expr.NumberValue.create(5))), count.conditions().expression());
        // A correlation rule stores an empty query and relies on replaying its event definition.
        assertTrue(service.getRule(countId).useEventDefinitionReplay());
        assertEquals("", service.getRule(countId).query());

        // This time the rule is referenced by its UUID. A value_count with field Computer yields a
        // cardinality series "card-Computer". A single gt bound gives a bare Greater, with no And
        // around it.
        final String valueId = create(correlation("Many hosts", "value_count", "44444444-4444-4444-4444-444444444444", "[User]",
                "{gt: 3, field: Computer}"));
        final SigmaEventProcessorConfig value = (SigmaEventProcessorConfig) definitionOf(valueId).config();
        assertEquals(lockedId, value.correlatedRuleId());
        assertEquals(List.of(Cardinality.builder().id("card-Computer").field("Computer").build()), value.series());
        assertEquals(Expr.Greater.create(Expr.NumberReference.create("card-Computer"), Expr.NumberValue.create(3)), value.conditions().expression());

        // With no condition, a temporal_ordered rule gets a sigma-correlation-v1 config instead of
        // a SigmaEventProcessorConfig. Its sources follow the order of the rules list.
        final String orderedId = create(correlation("Fail then lock", "temporal_ordered", "[failed_login, 44444444-4444-4444-4444-444444444444]",
                "[User]", null));
        final EventDefinitionDto ordered = definitionOf(orderedId);
        final SigmaCorrelationEventProcessorConfig temporal = (SigmaCorrelationEventProcessorConfig) ordered.config();
        assertEquals("sigma-correlation-v1", temporal.type());
        assertEquals(List.of(definitionOf(failedId).id(), definitionOf(lockedId).id()),
                temporal.sources().stream().map(source -> source.eventDefinitionId()).toList());
        // Source titles are the referenced rules' titles prefixed with "Sigma: ".
        assertEquals(List.of("Sigma: Failed Login", "Sigma: Locked"), temporal.sources().stream().map(source -> source.title()).toList());
        // Each correlation rule matches on the event creator of the source at the same position.
        assertEquals(temporal.sources().stream().map(source -> source.eventDefinitionId()).toList(),
                temporal.rules().stream().map(rule -> rule.eventCreatorEquals()).toList());
        // The correlation YAML always has level high, and the definition priority asserted for it
        // is 3.
        assertEquals(3, ordered.priority());

        // The refusals cover an unknown rule in a list, whose name must appear in the message, an
        // unknown single rule, an event_count with no group-by, and a condition carrying three
        // bounds.
        final IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> create(correlation("Lost", "temporal_ordered", "[failed_login, nobody]", "[User]", null)));
        assertTrue(missing.getMessage().contains("nobody"));
        assertThrows(IllegalArgumentException.class, () -> create(correlation("Lost count", "event_count", "nobody", "[User]", "{gte: 1}")));
        assertThrows(IllegalArgumentException.class, () -> create(correlation("Ungrouped", "event_count", "failed_login", null, "{gte: 1}")));
        assertThrows(IllegalArgumentException.class, () -> create(correlation("Bounded", "event_count", "failed_login", "[User]",
                "{gt: 1, lt: 9, eq: 4}")));
    }

    @Test
    void namesOnlyTheCorrelatedRulesThatAreMissing() throws Exception {
        create(SigmaRulesTest.detection("66666666-6666-6666-6666-666666666666", "Known", "low"));
        final IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> create(correlation("Half", "temporal_ordered",
                "[66666666-6666-6666-6666-666666666666, ghost_rule]", "[User]", null)));
        assertEquals("Missing correlated rules [ghost_rule]", missing.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportsAndInstallsRulesAsContentPackEntities() throws Exception {
        // Content pack facades are bound in a Guice map keyed by model type. The map holds raw
        // EntityFacade values, hence the unchecked cast.
        final EntityFacade<SigmaRuleDto> facade = (EntityFacade<SigmaRuleDto>) TestServer.injector()
                .getInstance(Key.get(new TypeLiteral<Map<ModelType, EntityFacade>>() {})).get(SigmaRuleFacade.TYPE_V1);
        final String ruleId = create(SigmaRulesTest.detection("55555555-5555-5555-5555-555555555555", "Packed", "medium"));
        final EntityDescriptor descriptor = EntityDescriptor.create(ruleId, SigmaRuleFacade.TYPE_V1);
        final EntityV1 entity = (EntityV1) facade.exportEntity(descriptor, EntityDescriptorIds.of(descriptor)).orElseThrow();
        // The exported search window is 300000 milliseconds, which is five minutes, and it is held
        // as text under "value".
        assertEquals("300000", entity.data().path("search_within_ms").path("value").asText());

        // Installing while the exported rule still exists fails, and the exception names the
        // rule's id.
        final DuplicateRuleException duplicate = assertThrows(DuplicateRuleException.class,
                () -> facade.createNativeEntity(entity, Map.of(), Map.of(), "admin"));
        assertTrue(duplicate.getMessage().contains("55555555-5555-5555-5555-555555555555"), duplicate.getMessage());

        final SigmaRuleDto exported = service.get(ruleId);
        // Deleting through the facade also removes the rule's event definition. Only after that
        // can the same entity be installed again, and it then gets a new definition.
        facade.delete(exported);
        assertTrue(definitions.get(exported.eventDefinitionId()).isEmpty());
        final NativeEntity<SigmaRuleDto> installed = facade.createNativeEntity(entity, Map.of(), Map.of(), "admin");
        assertEquals("Packed", installed.entity().title());
        assertEquals("Sigma: Packed", definitions.get(installed.entity().eventDefinitionId()).orElseThrow().title());
        // The lookup succeeds with "x" as the content-pack id, so it goes by the native id of the
        // installed rule.
        assertEquals(installed.entity().id(), facade.loadNativeEntity(new NativeEntityDescriptor(ModelId.of("x"),
                ModelId.of(installed.entity().id()), SigmaRuleFacade.TYPE_V1, "Packed")).orElseThrow().entity().id());
        // After the delete and reinstall, the installed rule is the only excerpt listed.
        assertEquals(Set.of(new EntityExcerpt(ModelId.of(installed.entity().id()), SigmaRuleFacade.TYPE_V1, "Packed")), facade.listEntityExcerpts());

        ((com.fasterxml.jackson.databind.node.ObjectNode) entity.data()).putObject("rule_source").put("value", "title: [broken");
        // The entity's data is changed in place to hold unparsable YAML. The install then fails
        // with an IllegalArgumentException whose cause is the parser's exception.
        final IllegalArgumentException invalid = assertThrows(IllegalArgumentException.class,
                () -> facade.createNativeEntity(entity, Map.of(), Map.of(), "admin"));
        assertInstanceOf(SigmaRuleParsingException.class, invalid.getCause());
    }

    @Test
    void wiresTheSigmaModuleAtStart() throws Exception {
        final Injector injector = TestServer.injector();
        final List<String> ran = new ArrayList<>();
        // Migration records store fully qualified class names. The filter keeps those in a
        // .sigma.migrations. package, and the greedy regex strips everything up to the last ".V".
        // The comparison is a List, so the records must come back in the listed order.
        TestServer.collection("migrations").find().forEach(done -> ran.add(done.getString("name")));
        assertEquals(List.of("V202211181530_UpdateSigmaRuleMongoIndex", "V202301101700_UpdateSigmaRulesForListsOfMaps",
                "V202305031400_UpdateSigmaRepoFileMetadata", "V202310231515_UpdateSigmaEventDefinitionTitle",
                "V202412111700_AddSigmaRuleIdToEventDefinitionConfig", "V20250212154500_SetIlluminateSigmaEventDefScope",
                "V20250717190000_SetSigmaEventDefinitionEventProcedure", "V20250718182300_SanitizeIlluminateSigmaRemediationSteps"),
                ran.stream().filter(name -> name.contains(".sigma.migrations.")).map(name -> name.replaceAll(".*\\.V", "V")).toList());
        // The status sync job must be among the registered periodicals.
        assertTrue(injector.getInstance(Key.get(new TypeLiteral<Set<Periodical>>() {})).stream().anyMatch(SigmaRuleStatusSyncPeriodical.class::isInstance));
        final Set<String> processors = injector.getInstance(Key.get(new TypeLiteral<Map<String, EventProcessor.Factory<? extends EventProcessor>>>() {})).keySet();
        // Both processor types must have factories, since detection and correlation rules create
        // definitions of different types.
        assertTrue(processors.containsAll(Set.of("sigma-v1", "sigma-correlation-v1")));
        final ObjectMapper mapper = injector.getInstance(ObjectMapper.class);
        // The "type" field alone is enough for Jackson to pick the correlation config subtype.
        assertInstanceOf(SigmaCorrelationEventProcessorConfig.class, mapper.readValue("{\"type\":\"sigma-correlation-v1\"}", EventProcessorConfig.class));
        // Two lookups return the same instance, so the service is bound as a singleton.
        assertTrue(injector.getInstance(SigmaRuleService.class) == injector.getInstance(SigmaRuleService.class));
    }
}
