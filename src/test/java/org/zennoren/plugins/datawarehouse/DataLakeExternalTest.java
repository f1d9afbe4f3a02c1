/*
 * Tests the external data lake backed by a live SQL engine reached over JDBC: the lake listing
 * with its active flag, a table's filterable fields, the table listing and row queries. start()
 * checks whether the test server's injector already binds TrinoSchemaService, and stores the
 * result in the static flagOn and lake fields that get() and every test read. get() either makes a
 * real HTTP call or rebuilds the REST resources in-process and turns a WebApplicationException
 * into its status, so the same assertions run in both modes. The provider, schema and downUrl
 * helpers build services against any URL and user, including an unreachable port, to test failure
 * handling.
 */
package org.zennoren.plugins.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.datawarehouse.trino.config.HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_CATALOG;
import static org.zennoren.plugins.datawarehouse.trino.config.HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_ID;
import static org.zennoren.plugins.datawarehouse.trino.config.HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_SCHEMA;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.standin.HostServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeInfoProvider;
import org.zennoren.plugins.datawarehouse.externaldatalake.rest.DataLakesInfoResource;
import org.zennoren.plugins.datawarehouse.externaldatalake.rest.DataLakesTableInfoResource;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datawarehouse.trino.TrinoModule;
import org.zennoren.plugins.datawarehouse.trino.TrinoQueryService;
import org.zennoren.plugins.datawarehouse.trino.config.TrinoDataLakeInfoProvider;
import org.zennoren.plugins.datawarehouse.trino.connection.TrinoConnectionProvider;
import org.zennoren.plugins.datawarehouse.trino.schema.JdbcMetadataTrinoSchemaService;
import org.zennoren.plugins.datawarehouse.trino.schema.JooqSqlTypeMapper;
import org.zennoren.plugins.datawarehouse.trino.schema.RowColumnTypeParser;
import org.zennoren.plugins.datawarehouse.trino.schema.TrinoSchemaService;
import org.zennoren.plugins.datawarehouse.trino.sql.TrinoSQLBuilder;

/**
 * External lakes over the real SQL engine. With {@code external_data_lake_search} on in the test server, the REST
 * jobs go over HTTP; with it off, the same calls go to the resources built from the test server's lake providers
 * and an injector of {@link TrinoModule} with the flag on.
 */
class DataLakeExternalTest {
    static final ObjectMapper MAPPER = HostServer.objectMapper();
    /**
     * Fully qualified catalog.schema.table id of the events table; tests derive other ids from it
     * with String.replace, which swaps every occurrence of "events" in the whole string.
     */
    static final String EVENTS_ID = HARDCODED_TRINO_DATA_LAKE_CATALOG + "." + HARDCODED_TRINO_DATA_LAKE_SCHEMA + "." + TrinoEngine.EVENTS;
    /**
     * True when the test server was started with the TrinoSchemaService binding present; set once
     * in start() and read by get() and theFlagOffBindsNoExternalLake.
     */
    static boolean flagOn;
    /**
     * Injector that the Trino services are taken from: the test server's own when flagOn,
     * otherwise a separate one built in start().
     */
    static Injector lake;

    @BeforeAll
    static void start() {
        final String url = TrinoEngine.url();
        // getExistingBinding returns null for a key with no explicit binding and creates no
        // just-in-time binding, so this detects whether the module was installed, not whether the
        // class could be built.
        flagOn = TestServer.injector().getExistingBinding(Key.get(TrinoSchemaService.class)) != null;
        // With the flag off, a standalone injector supplies the named constants trino_service_url,
        // trino_user and an empty trino_password, alongside TrinoModule with its flag set to true.
        lake = flagOn ? TestServer.injector() : Guice.createInjector(binder -> {
            binder.bindConstant().annotatedWith(Names.named("trino_service_url")).to(url);
            binder.bindConstant().annotatedWith(Names.named("trino_user")).to(TrinoEngine.USER);
            binder.bindConstant().annotatedWith(Names.named("trino_password")).to("");
        }, new TrinoModule(true));
    }

    /** GET of /api/{path}, answering the status expected, and the body. */
    static JsonNode get(String path, int status) throws Exception {
        if (flagOn) {
            // The body is kept as the assertion message, so a wrong status shows what the server
            // answered.
            final HttpResponse<String> response = TestServer.call("GET", path);
            assertEquals(status, response.statusCode(), response.body());
            return MAPPER.readTree(response.body());
        }
        // Sets.union gives one view of the test server's providers and the lake injector's
        // providers, so the in-process resource sees the internal lakes and the external one
        // together.
        final Set<DataLakeInfoProvider> providers = Sets.union(TestServer.injector().getInstance(Key.get(new TypeLiteral<Set<DataLakeInfoProvider>>() {})),
                lake.getInstance(Key.get(new TypeLiteral<Set<DataLakeInfoProvider>>() {})));
        final DataLakesInfoResource lakes = new DataLakesInfoResource(providers);
        // Splitting on '/', '?' and '=' with limit -1 keeps trailing empty strings:
        // "data_lakes/filterable_fields/ID?table_id=" gives [data_lakes, filterable_fields, ID,
        // table_id, ""], so parts[4] is "" and an empty table id still reaches the resource.
        final String[] parts = path.split("[/?=]", -1);
        // The Supplier defers the resource call, so any exception it throws is raised inside the
        // try below and can be checked against the expected status.
        final Supplier<Object> call = switch (parts[1]) {
            case "all" -> lakes::getAll;
            case "active" -> lakes::getActive;
            case "filterable_fields" -> () -> lakes.getFilterableFields(parts[2], parts.length > 4 ? parts[4] : "");
            // Every other path is taken as data_lake_tables/list_tables/{lake}: parts[1] is
            // list_tables, which falls through to here, and parts[2] is the lake id.
            default -> () -> new DataLakesTableInfoResource(lake.getInstance(TrinoSchemaService.class)).listTables(parts[2]);
        };
        try {
            final JsonNode body = MAPPER.valueToTree(call.get());
            // An in-process call that returns normally counts as 200, so a test that expects any
            // other status fails here.
            assertEquals(status, 200);
            return body;
        } catch (WebApplicationException e) {
            // A JAX-RS exception carries its response, so a NotFoundException yields 404; null is
            // returned because there is no body.
            assertEquals(status, e.getResponse().getStatus());
            return null;
        }
    }

    /**
     * Returns the one lake whose type is EXTERNAL, or null if there is none; the reduce step
     * throws as soon as a second match appears.
     */
    static JsonNode external(JsonNode lakes) {
        return StreamSupport.stream(lakes.spliterator(), false).filter(l -> l.get("type").asText().equals("EXTERNAL"))
                .reduce((a, b) -> { throw new AssertionError("two external lakes: " + lakes); }).orElse(null);
    }

    /** The lake's provider and table resource on the engine at the url, as the user. */
    static TrinoDataLakeInfoProvider provider(String url, String user) {
        // Built by hand rather than injected, so a test can point it at any URL and user.
        return new TrinoDataLakeInfoProvider(schema(url, user), new JooqSqlTypeMapper());
    }

    static TrinoSchemaService schema(String url, String user) {
        return new JdbcMetadataTrinoSchemaService(new TrinoConnectionProvider(url, user, ""), new RowColumnTypeParser());
    }

    /**
     * Port 0 makes the OS choose a free port, and the socket closes when the try ends, so the
     * returned URL points at a port that nothing listens on unless something else takes it in the
     * meantime.
     */
    static String downUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "jdbc:trino://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    void listsTheExternalLakeActiveWhileTheEngineListsItsCatalog() throws Exception {
        final JsonNode external = external(get("data_lakes/all", 200));
        assertEquals(HARDCODED_TRINO_DATA_LAKE_ID, external.get("id").asText());
        assertEquals("AWS_SEC_DATA_LAKE", external.get("storage_type").asText());
        assertTrue(external.get("active").asBoolean());
        assertNotNull(external(get("data_lakes/active", 200)));

        // Two ways the catalog can be missing: no engine on the port, and a reachable engine
        // queried as the BLIND user.
        for (TrinoDataLakeInfoProvider missing : List.of(provider(downUrl(), TrinoEngine.USER), provider(TrinoEngine.url(), TrinoEngine.BLIND))) {
            final DataLakesInfoResource resource = new DataLakesInfoResource(Set.of(missing));
            // In both cases the provider reports the lake as inactive rather than throwing, and
            // getActive leaves it out.
            assertFalse(resource.getAll().get(0).active());
            assertEquals(List.of(), resource.getActive());
        }
    }

    @Test
    void filterableFieldsExpandRowsAndLeaveOutMaps() throws Exception {
        // Row columns are flattened into dotted paths (src.geo.lat), map columns are left out, and
        // the array column keeps its String[] type name with multi_valued false; JSON array
        // equality is ordered, so the column order is checked too.
        final JsonNode fields = get("data_lakes/filterable_fields/" + HARDCODED_TRINO_DATA_LAKE_ID + "?table_id=" + EVENTS_ID, 200);
        assertEquals(MAPPER.readTree("""
                [{"field_name": "time_dt", "type": "java.sql.Timestamp", "multi_valued": false, "in_memory": false},
                 {"field_name": "src.ip", "type": "java.lang.String", "multi_valued": false, "in_memory": false},
                 {"field_name": "src.port", "type": "java.lang.Integer", "multi_valued": false, "in_memory": false},
                 {"field_name": "src.geo.lat", "type": "java.lang.Double", "multi_valued": false, "in_memory": false},
                 {"field_name": "src.geo.lon", "type": "java.lang.Double", "multi_valued": false, "in_memory": false},
                 {"field_name": "amount", "type": "java.math.BigDecimal", "multi_valued": false, "in_memory": false},
                 {"field_name": "ev.at", "type": "java.time.OffsetDateTime", "multi_valued": false, "in_memory": false},
                 {"field_name": "ev.fee", "type": "java.math.BigDecimal", "multi_valued": false, "in_memory": false},
                 {"field_name": "tags", "type": "[Ljava.lang.String;", "multi_valued": false, "in_memory": false}]"""), fields);
    }

    @Test
    void listsTheTablesOfTheFixedSchema() throws Exception {
        // The schema's tables come back in the order events, then findings, with ids built from
        // the same catalog and schema.
        assertEquals(MAPPER.readTree("[{\"name\": \"events\", \"id\": \"" + EVENTS_ID + "\"}, {\"name\": \"findings\", \"id\": \""
                + EVENTS_ID.replace("events", "findings") + "\"}]"), get("data_lake_tables/list_tables/" + HARDCODED_TRINO_DATA_LAKE_ID, 200));
        get("data_lake_tables/list_tables/__internal_data_lake__", 404);
        final DataLakesTableInfoResource down = new DataLakesTableInfoResource(schema(downUrl(), TrinoEngine.USER));
        // An unreachable engine also surfaces as NotFoundException, not as a connection error.
        assertThrows(NotFoundException.class, () -> down.listTables(HARDCODED_TRINO_DATA_LAKE_ID));
    }

    @Test
    void queriesAnswerRowsAsMaps() throws Exception {
        final TrinoQueryService query = lake.getInstance(TrinoQueryService.class);
        // Nested row fields are read with dot syntax and aliased, and each row map is keyed by
        // those aliases.
        final List<Map<String, Object>> rows = query.query(HARDCODED_TRINO_DATA_LAKE_ID,
                "SELECT src.ip AS ip, src.geo.lat AS lat, amount, ev.at AS at, ev.fee AS fee FROM " + EVENTS_ID + " ORDER BY time_dt");
        assertEquals(2, rows.size());
        assertEquals("10.0.0.1", rows.get(0).get("ip"));
        assertEquals(1.5, rows.get(0).get("lat"));
        // BigDecimal.equals compares scale, so this also checks that the decimal keeps its two
        // fractional digits: 12.34, not 12.340.
        assertEquals(new BigDecimal("12.34"), rows.get(0).get("amount"));
        assertEquals(new BigDecimal("1.25"), rows.get(1).get("fee"));
        // Comparing Instants ignores the offset the driver returns while still checking the
        // microsecond part.
        assertEquals(OffsetDateTime.parse("2026-01-01T10:00:00.000001Z").toInstant(), ((OffsetDateTime) rows.get(0).get("at")).toInstant());
        // A lake id the service does not handle fails with SQLException.
        assertThrows(SQLException.class, () -> query.query("__internal_data_lake__", "SELECT 1"));
        // registered only: bound, nothing calls them here
        assertNotNull(lake.getExistingBinding(Key.get(DataLakeQueryService.class, Names.named("external_data_lake_query_service"))));
        assertNotNull(lake.getExistingBinding(Key.get(TrinoSQLBuilder.class)));
    }

    @Test
    void tableIdsNeedThreeParts() throws Exception {
        final String fields = "data_lakes/filterable_fields/";
        // Ids with two parts, one part or four parts, an empty id and an unknown table each give
        // an empty field list with status 200, not an error; the id is used as the failure
        // message.
        for (String tableId : List.of(HARDCODED_TRINO_DATA_LAKE_CATALOG + "." + HARDCODED_TRINO_DATA_LAKE_SCHEMA, TrinoEngine.EVENTS,
                EVENTS_ID + ".x", "", EVENTS_ID.replace("events", "missing"))) {
            assertEquals(0, get(fields + HARDCODED_TRINO_DATA_LAKE_ID + "?table_id=" + tableId, 200).size(), tableId);
        }
        // A lake id other than the external one also gives an empty list.
        assertEquals(0, get(fields + "other_lake?table_id=" + EVENTS_ID, 200).size());
        // The findings table has two filterable fields.
        assertEquals(2, get(fields + HARDCODED_TRINO_DATA_LAKE_ID + "?table_id=" + EVENTS_ID.replace("events", "findings"), 200).size());
    }

    @Test
    void theFlagOffBindsNoExternalLake() throws Exception {
        // TrinoModule(false) on its own, without the constants that start() binds.
        final Injector off = Guice.createInjector(new TrinoModule(false));
        // None of the four keys, including both multibinder sets, may be bound at all.
        for (Key<?> key : List.of(Key.get(TrinoSchemaService.class), Key.get(TrinoQueryService.class),
                Key.get(new TypeLiteral<Set<DataLakeInfoProvider>>() {}), Key.get(new TypeLiteral<Set<Class<? extends PluginRestResource>>>() {}))) {
            assertNull(off.getExistingBinding(key), key.toString());
        }
        // Runs only when the test server itself started without the flag: the table listing is
        // 404, and the lake listing is non-empty but has no EXTERNAL entry.
        if (!flagOn) {
            assertEquals(404, TestServer.call("GET", "data_lake_tables/list_tables/" + HARDCODED_TRINO_DATA_LAKE_ID).statusCode());
            final JsonNode all = MAPPER.readTree(TestServer.call("GET", "data_lakes/all").body());
            assertTrue(all.size() > 0);
            assertNull(external(all), all.toString());
        }
    }
}
