/*
 * Checks through the running test server that the security app refuses its event endpoints to
 * callers without a Security licence, and that its module registered migrations, services,
 * permissions, actions and other bindings at start. The first test goes over HTTP with call, so it
 * sees only status codes and bodies as a client would. The second reads bindings straight from the
 * shared injector through get, and checks each registration by presence or absence rather than by
 * an exact total where other modules add to the same set.
 */
package org.zennoren.plugins.securityapp.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.ADMIN;
import static org.zennoren.plugins.TestServer.READER;
import static org.zennoren.plugins.TestServer.call;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.common.util.concurrent.Service;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import jakarta.ws.rs.ext.ExceptionMapper;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.periodical.Periodical;
import org.graylog2.plugin.security.PluginPermissions;
import org.junit.jupiter.api.Test;
import org.zennoren.events.procedures.Action;
import org.zennoren.grn.GRNDescriptorProvider;
import org.zennoren.grn.GRNType;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.securityapp.SecurityAppCapabilities;
import org.zennoren.plugins.securityapp.SecurityAppModule;
import org.zennoren.plugins.securityapp.SecurityAppPermissions;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureCapabilities;
import org.zennoren.plugins.securityapp.events.searchtype.SecurityEventPermissionsValidator;
import org.zennoren.plugins.securityapp.exceptions.TooManyRequestsExceptionMapper;
import org.zennoren.plugins.securityapp.threatcampaign.ThreatChainStateManager;
import org.zennoren.plugins.views.search.engine.validation.SearchValidator;
import org.zennoren.scheduler.Job;
import org.zennoren.security.CapabilityPermissions;

class SecurityAppModuleTest {
    /**
     * Builds the Key from the full generic type, so Set<Service>, Set<PluginPermissions> and the
     * other multibound sets and maps each resolve to their own binding; a raw Class would drop the
     * type argument and could not tell them apart.
     */
    private static <T> T get(TypeLiteral<T> type) {
        return TestServer.injector().getInstance(Key.get(type));
    }

    @Test
    void refusesSecurityEventCallsWithoutALicense() {
        // Taken together the status codes show the order of checks: no user gets 401 and a reader
        // without the permission gets 403 before any licence lookup, so only a permitted admin
        // reaches the 402 with the licence message.
        final HttpResponse<String> search = call("POST", "security_events/search", "{}", ADMIN);
        assertEquals(402, search.statusCode());
        assertTrue(search.body().contains("A valid Security license was not found."));
        assertEquals(401, call("POST", "security_events/search", "{}", null).statusCode());
        assertEquals(403, call("POST", "security_events/notifications/e-1/n-1", null, READER).statusCode());
        // The histogram status endpoint is refused the same way, so the licence check covers GET
        // routes as well as POST.
        assertEquals(402, call("GET", "security_events/histogram/status", null, ADMIN).statusCode());
    }

    @Test
    void wiresTheSecurityAppAtStart() {
        final List<String> ran = new ArrayList<>();
        // Migration records hold fully qualified class names; the greedy pattern strips everything
        // up to the last '.V', so 'pkg.sub.V1_Name' becomes 'V1_Name'.
        TestServer.collection("migrations").find().forEach(done -> ran.add(done.getString("name").replaceAll(".*\\.V", "V")));
        // Only the app's five migrations are kept, picked by name suffix, and compared as an
        // ordered list, so both the set of migrations run and the order the collection returns
        // them in must match.
        assertEquals(List.of("V20220222140000_InitializeSecurityViews", "V20240130141000_UpdateEventsIndexMapping",
                "V20240410160000_InstallSecurityMetrics", "V20250505205100_SetEventProcedures", "V20250606154700_DeleteActionTitles"),
                ran.stream().filter(name -> name.matches(".*(SecurityViews|EventsIndexMapping|SecurityMetrics|EventProcedures|ActionTitles)")).toList());
        final Injector injector = TestServer.injector();
        // The threat chain state manager has to be in the Guava Service set and already RUNNING,
        // which shows the service set was started along with the server.
        assertTrue(get(new TypeLiteral<Set<Service>>() {}).stream()
                .anyMatch(service -> service instanceof ThreatChainStateManager && service.state() == Service.State.RUNNING));
        assertTrue(get(new TypeLiteral<Set<PluginPermissions>>() {}).stream().anyMatch(SecurityAppPermissions.class::isInstance));
        // Exactly two capability sets come from the app, one of each type, among whatever other
        // modules contribute.
        assertEquals(2, get(new TypeLiteral<Set<CapabilityPermissions>>() {}).stream()
                .filter(c -> c instanceof SecurityAppCapabilities || c instanceof EventProcedureCapabilities).count());
        // The action factory map must hold exactly these four keys, while the NamedType set, which
        // is shared, only has to contain the same four names as JSON subtypes.
        assertEquals(Set.of("execute_notification", "go_to_dashboard", "perform_search", "link"), get(new TypeLiteral<Map<String, Action.Factory>>() {}).keySet());
        assertTrue(get(new TypeLiteral<Set<NamedType>>() {}).stream().map(NamedType::getName).collect(Collectors.toSet())
                .containsAll(Set.of("execute_notification", "go_to_dashboard", "perform_search", "link")));
        assertTrue(get(new TypeLiteral<Map<GRNType, GRNDescriptorProvider>>() {}).keySet()
                .containsAll(Set.of(SecurityAppModule.EVENT_PROCEDURE, SecurityAppModule.EVENT_PROCEDURE_STEP)));
        assertTrue(get(new TypeLiteral<Set<SearchValidator>>() {}).stream().anyMatch(SecurityEventPermissionsValidator.class::isInstance));
        assertTrue(get(new TypeLiteral<Set<Class<? extends ExceptionMapper<?>>>>() {}).contains(TooManyRequestsExceptionMapper.class));
        // The app adds no periodical from its events package.
        assertTrue(get(new TypeLiteral<Set<Periodical>>() {}).stream().noneMatch(periodical -> periodical.getClass().getName().contains("securityapp.events")));
        // The security app registers no scheduler job type of its own.
        assertTrue(get(new TypeLiteral<Map<String, Job.Factory<? extends Job>>>() {}).keySet().stream().noneMatch(type -> type.startsWith("security")));
        // Only a lower bound on the built-in roles is asserted, so adding roles keeps the test
        // passing.
        assertTrue(injector.getInstance(SecurityAppPermissions.class).builtinRoles().size() > 10);
    }
}
