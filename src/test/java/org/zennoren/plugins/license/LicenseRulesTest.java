/*
 * Checks license lookup, paging, contract metrics and traffic warning state against the test
 * server's database, using services taken from its injector. Each test starts from empty
 * "licenses" and "cluster_config" collections. No stored token ever verifies, so assertReaches
 * tells which stored row a lookup reached from the period count at the end of the parse error. The
 * metric and warning tests instead read the returned values and the stored state directly.
 */
package org.zennoren.plugins.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.collection;

import io.jsonwebtoken.JwtException;

import java.net.URI;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.license.api.LicenseListEntity;
import org.zennoren.plugins.license.api.LicenseService;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdService;
import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDto;
import org.zennoren.plugins.license.rest.model.LicenseMetricsResponse;
import org.zennoren.plugins.license.violations.TrafficLimitViolationService;

/**
 * No token verifies in this build, so a stored token shows which row a lookup reached by the
 * parse error it raises: "Found: n" counts the periods in the token.
 */
class LicenseRulesTest {
    private LicenseService licenseService;

    @BeforeEach
    void setUp() {
        // Both collections are emptied before each test, so rows and state left by one test cannot
        // be reached by another test's lookups or state reads.
        List.of("licenses", "cluster_config").forEach(name -> collection(name).deleteMany(new Document()));
        licenseService = TestServer.injector().getInstance(LicenseService.class);
    }

    /**
     * Stores a license row with instants relative to now in UTC; for example issuedDaysAgo 5 and
     * expiresInDays 10 gives a row issued five days ago that expires in ten.
     */
    private static void store(String id, String subject, int issuedDaysAgo, int expiresInDays, String token) {
        final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        collection("licenses").insertOne(new Document("id", id).append("subject", subject)
                .append("issued_at", Date.from(now.minusDays(issuedDaysAgo).toInstant()))
                .append("expiration_date", Date.from(now.plusDays(expiresInDays).toInstant()))
                .append("license", token));
    }

    private static void assertReaches(String token, Executable lookup) {
        // Each test stores tokens with distinct period counts, so the count picks out one row:
        // "a.b.c.d" has three periods, and its lookup must fail with a message ending in "Found:
        // 3".
        final long periods = token.chars().filter(c -> c == '.').count();
        assertTrue(assertThrows(JwtException.class, lookup).getMessage().endsWith("Found: " + periods));
    }

    @Test
    void findsTheActiveLicenseBySubjectThenParent() {
        // The path is matched both with and without a trailing slash, whichever form is passed in.
        assertEquals(List.of("/a/b", "/a/b/"), licenseService.validSubjects(URI.create("/a/b")));
        assertEquals(List.of("/a/b", "/a/b/"), licenseService.validSubjects(URI.create("/a/b/")));

        // Only a license for the parent path exists, so the lookup of its child reaches the
        // parent's row.
        store("parent", "/license/", 1, 10, "p");
        assertReaches("p", () -> licenseService.getActiveLicense(URI.create("/license/enterprise")));
        // A path with no license of its own or of a parent finds nothing and so raises no parse
        // error.
        assertTrue(licenseService.getActiveLicense(URI.create("/other")).isEmpty());

        // With two licenses on the child's own subject, the lookup reaches "a.b.c.d", the one
        // issued two days ago rather than five, and no longer reaches the parent row.
        store("older", "/license/enterprise/", 5, 10, "a.b");
        store("newer", "/license/enterprise/", 2, 10, "a.b.c.d");
        assertReaches("a.b.c.d", () -> licenseService.getActiveLicense(URI.create("/license/enterprise")));
    }

    @Test
    void pagesQueriesFiltersAndSortsLicenses() {
        store("l-one", "alpha", 1, 10, "x");
        store("l-two", "beta", 1, 20, "x.y");
        store("l-three", "gamma", 1, 30, "x.y.z.w");

        // Expirations are 10, 20 and 30 days away, so with one row per page, descending order
        // starts at gamma ("x.y.z.w") and ascending order starts at alpha ("x").
        assertReaches("x.y.z.w", () -> licenseService.getPaginatedLicenses("", List.of(), 1, 1, "expiration_date", "desc"));
        assertReaches("x", () -> licenseService.getPaginatedLicenses("", List.of(), 1, 1, "expiration_date", "asc"));
        // Page two of size one with no order given lands on beta, the middle expiration, whichever
        // direction applies.
        assertReaches("x.y", () -> licenseService.getPaginatedLicenses("", List.of(), 2, 1, "expiration_date", null));
        // The filter "subject:beta" keeps only beta's row.
        assertReaches("x.y", () -> licenseService.getPaginatedLicenses("", List.of("subject:beta"), 1, 5, "expiration_date", "asc"));
        // Of the stored values, only the id "l-three" contains the query "three".
        assertReaches("x.y.z.w", () -> licenseService.getPaginatedLicenses("three", List.of(), 1, 5, "expiration_date", "asc"));
        // No row matches, so nothing is parsed and the page reports a total of 0.
        assertEquals(0, licenseService.getPaginatedLicenses("nothing", List.of(), 1, 5, "expiration_date", "asc").pagination().total());
    }

    @Test
    void computesContractMetrics() {
        final LicenseMetricsService metrics = TestServer.injector().getInstance(LicenseMetricsService.class);
        final RemainingTrafficDto quarterLeft = RemainingTrafficDto.builder().remainingTraffic(250).build();

        // With no remaining-traffic figure, the remaining percentage is null while the 30-day
        // violation count is 0.
        final LicenseMetricsResponse noContract = metrics.computeMetrics(1, 7, 30, 365, null, entity(100));
        assertNull(noContract.percentRemaining());
        assertEquals(0L, noContract.violations30Days());

        final LicenseMetricsResponse longActive = metrics.computeMetrics(10, 70, 300, 3650, quarterLeft, entity(100));
        assertEquals(1000L, longActive.totalProvisioned());
        assertEquals(25, longActive.percentRemaining());
        assertEquals(30, longActive.percentUsage());
        assertEquals(25, longActive.daysRemaining());
        assertNull(longActive.violations30Days());

        final RemainingTrafficDto mostLeft = RemainingTrafficDto.builder().remainingTraffic(800).build();
        final LicenseMetricsResponse recent = metrics.computeMetrics(10, 70, 300, 300, mostLeft, entity(10));
        assertEquals(20, recent.percentUsage());
        assertEquals(44, recent.daysRemaining());

        // With all four counts equal and a license active since today, neither a days-remaining
        // figure nor a run-out date is given.
        final LicenseMetricsResponse firstDay = metrics.computeMetrics(10, 10, 10, 10, mostLeft, entity(0));
        assertNull(firstDay.daysRemaining());
        assertNull(firstDay.runOutDate());
    }

    /**
     * Builds a license that has been active for activeDays days and stays valid for 400 more, with
     * every other field fixed.
     */
    private static LicenseListEntity entity(int activeDays) {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        return new LicenseListEntity("id", "/license/enterprise", now.minusDays(activeDays), now.plusDays(400),
                true, false, false, new LicenseListEntity.Details(3, 1000, 1000, 0));
    }

    @Test
    void keepsTrafficWarningsUntilAcknowledged() {
        final TrafficLimitViolationService violations = TestServer.injector().getInstance(TrafficLimitViolationService.class);
        final DateTime day = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay();
        // Saving the same day again after acknowledgement keeps the acknowledgement; adding a new
        // day clears it, and both days are kept.
        violations.saveViolations(List.of(day.minusDays(2)));
        violations.acknowledge();
        violations.saveViolations(List.of(day.minusDays(2)));
        assertTrue(violations.getViolationState().orElseThrow().acknowledged());
        violations.saveViolations(List.of(day.minusDays(2), day.minusDays(1)));
        assertEquals(false, violations.getViolationState().orElseThrow().acknowledged());
        assertEquals(2, violations.getViolations().size());

        final TrafficThresholdService threshold = TestServer.injector().getInstance(TrafficThresholdService.class);
        threshold.check(50);
        assertTrue(threshold.getState().isEmpty());
        // A check at 50 left no state; a check at 15 creates it, and the later 18 does not replace
        // the stored 15.
        threshold.check(15);
        threshold.check(18);
        assertEquals(15, threshold.getState().orElseThrow().percentRemaining());
        threshold.acknowledge();
        assertTrue(threshold.getState().orElseThrow().acknowledged());
        threshold.deleteState();
        assertTrue(threshold.getState().isEmpty());
    }
}
