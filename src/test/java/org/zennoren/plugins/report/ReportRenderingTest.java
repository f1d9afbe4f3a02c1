/*
 * Runs reports end to end on the test server. A dashboard is stored once; each test then saves its
 * own report over some of that dashboard's widgets and downloads, mails or renders it through
 * ReportResource, ReportService, ReportGenerationService or a PDFRenderer. Both widgets share the
 * title "Errors", which is what produces the duplicate names in sheets and zip entries. Tests that
 * need a slow or failing render build their own ReportGenerationService or PDFRenderer, around a
 * one-second wait or a hook that runs after the preconditions check. Mail lands in GreenMail, and
 * mail, history and access tokens are polled for up to 60 seconds, as 120 waits of 500 ms.
 */
package org.zennoren.plugins.report;

import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.repositories.InMemoryRepository;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.icegreen.greenmail.util.GreenMail;
import com.mongodb.client.model.Filters;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.Configuration;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.NotFoundException;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.security.AccessTokenService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.render.FormatRenderer;
import org.zennoren.plugins.report.render.FormatRendererHelper;
import org.zennoren.plugins.report.render.RenderReportRequest;
import org.zennoren.plugins.report.render.ReportAsset;
import org.zennoren.plugins.report.render.ReportGenerationService;
import org.zennoren.plugins.report.render.ReportJob;
import org.zennoren.plugins.report.render.pdf.FrontendException;
import org.zennoren.plugins.report.render.pdf.PDFRenderer;
import org.zennoren.plugins.report.render.pdf.ReportingPaths;
import org.zennoren.plugins.report.render.pdf.ReportingPreconditionsChecker;
import org.zennoren.plugins.report.render.pdf.ReportingPreconditionsErrorException;
import org.zennoren.plugins.report.rest.ReportResource;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchDomain;
import org.zennoren.plugins.views.search.engine.ElasticsearchQueryString;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.searchtypes.pivot.Pivot;
import org.zennoren.plugins.views.search.searchtypes.pivot.Values;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;
import org.zennoren.plugins.views.search.views.Titles;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewStateDTO;
import org.zennoren.plugins.views.search.views.ViewSummaryService;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.zennoren.plugins.widgetexport.render.WidgetRenderRequest;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.OnceJobSchedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rendering, downloading and mailing reports (jobs 4, 5 and 8), on a dashboard of two widgets, a
 * message table and a count per source, both titled "Errors", over messages stored here.
 */
class ReportRenderingTest {
    /**
     * These are the dashboard's widget ids; the view maps them to the search types "st-table" and
     * "st-count".
     */
    private static final String MESSAGES_WIDGET = "w-errors-table";
    private static final String PIVOT_WIDGET = "w-errors-count";
    /** Marks the messages of these tests, which the other tests' searches then leave alone. */
    private static final String ORIGIN = "rendering-test";
    /**
     * Set once before all tests; every report widget built by widget() points at this dashboard.
     */
    private static String dashboardId;

    private static ReportResource resource;
    private static ReportService reportService;
    private static GreenMail mail;

    @BeforeAll
    static void storeDashboard() {
        resource = TestServer.injector().getInstance(ReportResource.class);
        reportService = TestServer.injector().getInstance(ReportService.class);
        mail = TestServer.injector().getInstance(GreenMail.class);

        final Date now = new Date();
        // Two messages come from web-1 and one from db-1, so the table has three rows and the
        // count per source has two.
        TestServer.collection("messages").insertMany(List.of(
                new Document("timestamp", now).append("source", "web-1").append("message", "disk full").append("origin", ORIGIN),
                new Document("timestamp", now).append("source", "web-1").append("message", "disk still full").append("origin", ORIGIN),
                new Document("timestamp", now).append("source", "db-1").append("message", "replica lost").append("origin", ORIGIN)));

        final MongoCollections collections = TestServer.injector().getInstance(MongoCollections.class);
        final String searchId = new ObjectId().toHexString();
        // One query "q1" holds both search types, each limited to this test's origin and run over
        // all time, and the search belongs to the admin.
        collections.collection(SearchDomain.COLLECTION_NAME, Search.class).insertOne(new Search(searchId, Set.of(new Query("q1", Set.of(
                new MessageList("st-table", 10, Optional.of(new ElasticsearchQueryString("origin:" + ORIGIN)), Optional.empty()),
                new Pivot("st-count", List.of(new Values(List.of("source"), 10)), List.of(Count.builder().id("count()").build()),
                        Optional.of(new ElasticsearchQueryString("origin:" + ORIGIN)), Optional.empty())), RelativeRange.allTime())),
                Set.of(), TestServer.ADMIN));
        dashboardId = new ObjectId().toHexString();
        // The view's state for "q1" gives both widgets the title "Errors" and ties MESSAGES_WIDGET
        // to "st-table" and PIVOT_WIDGET to "st-count".
        collections.collection(ViewSummaryService.COLLECTION_NAME, ViewDTO.class).insertOne(new ViewDTO(dashboardId, ViewDTO.Type.DASHBOARD,
                "Operations", searchId, Optional.of(TestServer.ADMIN), Map.of("q1", new ViewStateDTO(
                new Titles(Map.of(Titles.WIDGET, Map.of(MESSAGES_WIDGET, "Errors", PIVOT_WIDGET, "Errors"))),
                Set.of(new WidgetDTO(MESSAGES_WIDGET, "messages", Optional.empty(), List.of(), Optional.empty(), Set.of(),
                                Map.of("fields", List.of("source", "message"))),
                        new WidgetDTO(PIVOT_WIDGET, "aggregation", Optional.empty(), List.of(), Optional.empty(), Set.of(), Map.of())),
                Map.of(MESSAGES_WIDGET, Set.of("st-table"), PIVOT_WIDGET, Set.of("st-count")))), null));
    }

    @AfterAll
    static void removeMessages() {
        // Deletes only the messages marked with this test's origin, leaving those of other tests
        // in place.
        TestServer.collection("messages").deleteMany(Filters.eq("origin", ORIGIN));
    }

    private static ReportWidget widget(String widgetId) {
        return ReportWidget.create(widgetId, dashboardId, Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Saves a report titled "Daily errors" with one widget per given id and returns its id; with
     * no ids the report has no widgets, which the 204 tests rely on.
     */
    private static String storeReport(ReportDelivery.Format format, List<String> recipients, String... widgetIds) {
        return reportService.save(ReportConfiguration.builder()
                .title("Daily errors")
                .widgets(Arrays.stream(widgetIds).map(ReportRenderingTest::widget).toList())
                .delivery(ReportDelivery.builder().format(format).recipients(recipients).subject("Daily errors").body("The errors of today.").build())
                .build()).id();
    }

    private static SearchUser admin() {
        return TestServer.searchUser(TestServer.ADMIN);
    }

    /** The file of a 200 answer, removed when the tests end. */
    private static File file(Response response) {
        assertEquals(200, response.getStatus());
        final File file = (File) response.getEntity();
        file.deleteOnExit();
        return file;
    }

    // Job 4: downloads in the report's format; several results of a tabular format in a zip.

    @Test
    void downloadsTheReportInItsFormat() throws Exception {
        final String csv = storeReport(ReportDelivery.Format.CSV, List.of(), MESSAGES_WIDGET);
        final Response response = resource.generateReport(csv, admin(), "report.csv");
        assertEquals("text/csv", response.getMediaType().toString());
        final List<String> lines = Files.readAllLines(file(response).toPath());
        assertTrue(lines.get(0).contains("source") && lines.get(0).contains("message"), lines.get(0));
        // The file holds a header line plus one line per stored message: 1 + 3 = 4.
        assertEquals(4, lines.size(), lines.toString());
        assertTrue(lines.stream().anyMatch(line -> line.contains("replica lost")), lines.toString());

        final String xlsx = storeReport(ReportDelivery.Format.XLSX, List.of(), MESSAGES_WIDGET, PIVOT_WIDGET);
        try (InputStream in = Files.newInputStream(file(resource.generateReport(xlsx, admin(), "report.xlsx")).toPath());
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            assertEquals(2, workbook.getNumberOfSheets());
            // Both widgets are titled "Errors", so the second sheet gets the suffix "-2" to keep
            // its name unique.
            assertEquals(List.of("Errors", "Errors-2"), List.of(workbook.getSheetName(0), workbook.getSheetName(1)));
        }
    }

    @Test
    void zipsSeveralResultsUnderUniqueNames() throws Exception {
        final String report = storeReport(ReportDelivery.Format.JSON, List.of(), MESSAGES_WIDGET, PIVOT_WIDGET);
        // JSON for two widgets yields two results, which come back together as one zip.
        final Response response = resource.generateReport(report, admin(), "report.zip");
        assertEquals("application/zip", response.getMediaType().toString());
        try (ZipFile zip = new ZipFile(file(response))) {
            assertEquals(List.of("Errors.json", "Errors-2.json"), zip.stream().map(ZipEntry::getName).toList());
        }
        // A new download starts its names anew.
        try (ZipFile zip = new ZipFile(file(resource.generateReport(report, admin(), "report.zip")))) {
            // The second download again begins at "Errors.json", so the suffix count does not
            // carry over between downloads.
            assertEquals(List.of("Errors.json", "Errors-2.json"), zip.stream().map(ZipEntry::getName).toList());
        }
    }

    @Test
    void answersNoContentForAReportWithoutResults() throws Exception {
        final String report = storeReport(ReportDelivery.Format.CSV, List.of());
        // A report with no widgets answers 204 and carries no file.
        assertEquals(204, resource.generateReport(report, admin(), "report.csv").getStatus());
    }

    @Test
    void downloadsNowNoContentForAReportWithoutResults() throws Exception {
        final String report = storeReport(ReportDelivery.Format.CSV, List.of());
        // The download-now path with no extra parameters also answers 204 for a report without
        // widgets.
        assertEquals(204, resource.downloadNow(admin(), report, null, "report.csv").getStatus());
    }

    @Test
    void downloadsNowOrTriggersTheReportJob() throws Exception {
        final String report = storeReport(ReportDelivery.Format.CSV, List.of(), PIVOT_WIDGET);
        // Uses an explicit absolute range of an hour on each side of the current time; the CSV of
        // the count per source must name web-1.
        final Response now = resource.downloadNow(admin(), report, new ReportResource.AdditionalReportingParameters(
                AbsoluteRange.create(DateTime.now(DateTimeZone.UTC).minusHours(1), DateTime.now(DateTimeZone.UTC).plusHours(1))), "report.csv");
        assertTrue(Files.readString(file(now).toPath()).contains("web-1"));

        // A render longer than the wait: the answer is 202 and a one-time trigger of the report job.
        final Injector injector = TestServer.injector();
        // Sleeps ten seconds, well past the one-second wait set below, and then returns nothing.
        final FormatRenderer slowRenderer = new FormatRenderer(injector.getInstance(FormatRendererHelper.class), injector.getInstance(AccessTokenService.class)) {
            @Override
            public Optional<ReportAsset> fetch(RenderReportRequest request) {
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
                return Optional.empty();
            }

            @Override
            protected String getMediaType() {
                return "text/csv";
            }

            @Override
            protected String getFileSuffix() {
                return ".csv";
            }
        };
        // A service of its own, whose only renderer is the slow CSV one, with
        // report_download_now_timeout set to 1.
        final ReportGenerationService slowService = new ReportGenerationService(reportService, Map.of(ReportDelivery.Format.CSV, () -> slowRenderer),
                injector.getInstance(DBJobDefinitionService.class), injector.getInstance(DBJobTriggerService.class),
                configuration(Map.of("report_download_now_timeout", "1")));
        final ReportGenerationService.GenerateReportResult later = slowService.generateReportNowOrAsynchronously(
                injector.getInstance(RenderReportRequest.Factory.class).create(report, TestServer.ADMIN));
        // The wait ran out, so there is no file; instead a one-time trigger of the report job for
        // this report id is returned, and the trigger service can find it by id.
        assertTrue(later.file().isEmpty());
        final JobTriggerDto trigger = later.jobTrigger().orElseThrow();
        assertEquals(ReportJob.TYPE_NAME, trigger.jobDefinitionType());
        assertInstanceOf(OnceJobSchedule.class, trigger.schedule());
        assertEquals(report, ((ReportJob.Data) trigger.data().orElseThrow()).reportId());
        assertTrue(injector.getInstance(DBJobTriggerService.class).get(trigger.id()).isPresent());
    }

    @Test
    void letsADownloadThatOutlastsItsWaitEndOnItsOwn() throws Exception {
        final String report = storeReport(ReportDelivery.Format.PDF, List.of(), MESSAGES_WIDGET);
        final Map<String, String> settings = renderSettings();
        // The render, signed in, takes longer than the download's wait of a second.
        final PDFRenderer renderer = pdfRenderer(settings, () -> Uninterruptibles.sleepUninterruptibly(2, TimeUnit.SECONDS));
        final Injector injector = TestServer.injector();
        // Uses the same one-second wait as above, but this renderer really renders, just two
        // seconds late, so the answer is again a trigger.
        final ReportGenerationService service = new ReportGenerationService(reportService, Map.of(ReportDelivery.Format.PDF, () -> renderer),
                injector.getInstance(DBJobDefinitionService.class), injector.getInstance(DBJobTriggerService.class),
                configuration(Map.of("report_download_now_timeout", "1")));
        assertTrue(service.generateReportNowOrAsynchronously(
                injector.getInstance(RenderReportRequest.Factory.class).create(report, TestServer.ADMIN)).jobTrigger().isPresent());

        // The render ends on its own and deletes its access token.
        final Bson renderTokens = Filters.regex("name", "^report-generation-");
        // Render tokens are named with the prefix "report-generation-"; the loop waits up to 60
        // seconds for all of them to be gone, which shows the abandoned render still ran to its
        // end.
        for (int i = 0; i < 120 && TestServer.collection(AccessTokenService.COLLECTION_NAME).countDocuments(renderTokens) > 0; i++) {
            Thread.sleep(500);
        }
        assertEquals(0, TestServer.collection(AccessTokenService.COLLECTION_NAME).countDocuments(renderTokens));
    }

    @Test
    void refusesDownloadsWithoutPermission() {
        final String report = storeReport(ReportDelivery.Format.CSV, List.of(), MESSAGES_WIDGET);
        // The READER user is refused the download with ForbiddenException.
        assertThrows(ForbiddenException.class, () -> resource.generateReport(report, TestServer.searchUser(TestServer.READER), "report.csv"));
    }

    // Job 5: mailing through the report job.

    @Test
    void mailsTheReportThroughTheReportJob() throws Exception {
        final String report = storeReport(ReportDelivery.Format.PDF, List.of("ops@example.org"), MESSAGES_WIDGET, PIVOT_WIDGET);
        // The count taken before sending is the index of the first new message, which awaitMail
        // returns.
        final int before = mail.getReceivedMessages().length;
        assertEquals(200, resource.sendReport(admin(), report).getStatus());

        final MimeMessage message = awaitMail(before);
        assertEquals("ops@example.org", message.getAllRecipients()[0].toString());
        assertEquals("Daily errors", message.getSubject());
        final Multipart parts = (Multipart) message.getContent();
        // The body text comes first, and the PDF attachment, named after the report title, comes
        // second.
        assertEquals("The errors of today.", parts.getBodyPart(0).getContent());
        assertEquals("Daily errors.pdf", parts.getBodyPart(1).getFileName());
        try (InputStream in = parts.getBodyPart(1).getInputStream()) {
            // The attachment must begin with the PDF magic bytes.
            assertEquals("%PDF", new String(in.readNBytes(4)));
        }
        // Mailing also writes a history entry, whose status must be SUCCESS.
        assertEquals("SUCCESS", awaitHistory(report).getString("status"));
    }

    @Test
    void refusesToMailWithoutPermissionOrReport() {
        final String report = storeReport(ReportDelivery.Format.PDF, List.of("ops@example.org"), MESSAGES_WIDGET);
        assertThrows(ForbiddenException.class, () -> resource.sendReport(TestServer.searchUser(TestServer.READER), report));
        // A fresh random id matches no report, so even the admin gets NotFoundException.
        assertThrows(NotFoundException.class, () -> resource.sendReport(admin(), new ObjectId().toHexString()));
    }

    @Test
    void writesAFailedGenerationAndMailsNothingWhenTheRenderFails() throws Exception {
        // The generation below runs directly, not through the resource, as a user that does not
        // exist.
        final String report = storeReport(ReportDelivery.Format.CSV, List.of("failures@example.org"), MESSAGES_WIDGET);
        // The user the report renders as no longer exists, so it cannot sign in.
        TestServer.injector().getInstance(ReportGenerationService.class).runOneTimeReportGeneration(
                TestServer.injector().getInstance(RenderReportRequest.Factory.class).create(report, "deleted-user"));

        final Document history = awaitHistory(report);
        assertEquals("FAILURE", history.getString("status"));
        // The history entry shows FAILURE, and no message went to the report's recipient.
        assertTrue(Arrays.stream(mail.getReceivedMessages()).noneMatch(m -> recipients(m).contains("failures@example.org")));
    }

    // Job 8: PDF through the browser.

    @Test
    void printsReportsAndWidgetsAsPdf() throws Exception {
        final String report = storeReport(ReportDelivery.Format.PDF, List.of(), MESSAGES_WIDGET);
        final Response response = resource.generateReport(report, admin(), "report.pdf");
        assertEquals("application/pdf", response.getMediaType().toString());
        assertEquals("%PDF", new String(Files.readAllBytes(file(response).toPath()), 0, 4));

        // A single widget renders to PDF through the server's own PDFRenderer, outside any report.
        final Optional<ReportAsset> widget = TestServer.injector().getInstance(PDFRenderer.class)
                .fetch(new WidgetRenderRequest(TestServer.ADMIN, dashboardId, MESSAGES_WIDGET, "messages"));
        widget.orElseThrow().file().deleteOnExit();
        assertEquals("%PDF", new String(Files.readAllBytes(widget.get().file().toPath()), 0, 4));
    }

    @Test
    void failsWithTheFrontEndsRenderError() {
        final String user = "leaving-user";
        // The user is created with report permissions, so the preconditions check and sign-in
        // succeed before the hook deletes them.
        TestServer.createUser(user, "Leaving User", "leaving@example.org", List.of("report:*"));
        final String report = storeReport(ReportDelivery.Format.PDF, List.of(), MESSAGES_WIDGET);
        final Map<String, String> settings = renderSettings();
        // The user leaves after signing in, before the browser opens the report's page.
        final PDFRenderer renderer = pdfRenderer(settings, () -> TestServer.collection("users").deleteOne(Filters.eq("username", user)));
        // The front end's own message, "Not signed in", becomes the exception's message.
        final FrontendException error = assertThrows(FrontendException.class,
                () -> renderer.fetch(TestServer.injector().getInstance(RenderReportRequest.Factory.class).create(report, user)));
        assertEquals("Not signed in", error.getMessage());
    }

    @Test
    void failsWithThePreconditionsErrorForAMissingBrowser() {
        final String report = storeReport(ReportDelivery.Format.PDF, List.of(), MESSAGES_WIDGET);
        // Copied into a HashMap because the map from renderSettings cannot be changed.
        final Map<String, String> settings = new HashMap<>(renderSettings());
        settings.put("report_chromium_binary", "/nonexistent/chromium");
        // No hook is given, so the renderer's injector supplies the checker itself, and the
        // failure names the missing binary.
        final ReportingPreconditionsErrorException error = assertThrows(ReportingPreconditionsErrorException.class,
                () -> pdfRenderer(settings, null).fetch(TestServer.injector().getInstance(RenderReportRequest.Factory.class).create(report)));
        assertTrue(error.getMessage().contains("/nonexistent/chromium"), error.getMessage());
    }

    @Test
    void refusesToRunAsRootWithTheSandbox() throws Exception {
        // Runs only when the tests run as root, the one case in which an enabled sandbox fails.
        Assumptions.assumeTrue("root".equals(System.getProperty("user.name")));
        final String report = storeReport(ReportDelivery.Format.PDF, List.of(), MESSAGES_WIDGET);
        final Map<String, String> settings = new HashMap<>(renderSettings());
        settings.put("report_disable_sandbox", "false");
        final PDFRenderer renderer = pdfRenderer(settings, null);
        final Document sandboxNotification = new Document("type", "generic").append("details.title", "Unable to start reporting engine");
        // Clears earlier notifications of this kind, so the count below starts from zero.
        TestServer.collection("notifications").deleteMany(sandboxNotification);

        for (int i = 0; i < 2; i++) {
            // The sandbox error arrives as the cause of the thrown exception, not as the exception
            // itself.
            final RuntimeException error = assertThrows(RuntimeException.class,
                    () -> renderer.fetch(TestServer.injector().getInstance(RenderReportRequest.Factory.class).create(report)));
            assertEquals("Unable to create sandbox as root user.", error.getCause().getMessage());
        }
        // Two failed starts in a row still leave exactly one notification.
        assertEquals(1, TestServer.collection("notifications").countDocuments(sandboxNotification));
    }

    /** The test server's render settings. */
    private static Map<String, String> renderSettings() {
        // Copies the running server's render URI and sandbox setting, so a renderer built from
        // these settings reaches the same front end.
        final ReportPluginConfiguration running = TestServer.injector().getInstance(ReportPluginConfiguration.class);
        return Map.of("report_render_uri", running.getRenderUri().toString(), "report_disable_sandbox", String.valueOf(running.getDisableSandbox()));
    }

    private static ReportPluginConfiguration configuration(Map<String, String> settings) {
        final ReportPluginConfiguration configuration = new ReportPluginConfiguration();
        try {
            // JadConfig fills the new configuration from the in-memory map; any processing
            // failure, such as a value that does not parse, is rethrown as IllegalStateException.
            new JadConfig(new InMemoryRepository(settings), configuration).process();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return configuration;
    }

    /** A PDF renderer of its own settings that, where a step is given, takes it after the preconditions check (signed in). */
    private static PDFRenderer pdfRenderer(Map<String, String> settings, Runnable afterCheck) {
        final Injector server = TestServer.injector();
        // The checker runs the real check first, so a failing precondition throws before the hook;
        // it is null when no hook is given.
        final ReportingPreconditionsChecker checker = afterCheck == null ? null : new ReportingPreconditionsChecker(
                new ReportingPaths(configuration(settings), server.getInstance(Configuration.class))) {
            @Override
            public void check() throws ReportingPreconditionsErrorException {
                super.check();
                afterCheck.run();
            }
        };
        // A fresh injector binds the server's instances for the shared services but its own plugin
        // configuration, so only the given settings differ from the server's renderer.
        return Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ReportPluginConfiguration.class).toInstance(configuration(settings));
                bind(Configuration.class).toInstance(server.getInstance(Configuration.class));
                bind(NotificationService.class).toInstance(server.getInstance(NotificationService.class));
                bind(AccessTokenService.class).toInstance(server.getInstance(AccessTokenService.class));
                bind(FormatRendererHelper.class).toInstance(server.getInstance(FormatRendererHelper.class));
                if (checker != null) {
                    bind(ReportingPreconditionsChecker.class).toInstance(checker);
                }
            }
        }).getInstance(PDFRenderer.class);
    }

    private static MimeMessage awaitMail(int before) throws InterruptedException {
        // Waits up to 60 seconds, in steps of 500 ms, until more messages than before have
        // arrived.
        for (int i = 0; i < 120 && mail.getReceivedMessages().length <= before; i++) {
            Thread.sleep(500);
        }
        assertTrue(mail.getReceivedMessages().length > before, "No mail arrived");
        // The message at index before is the first one received after the count was taken.
        return mail.getReceivedMessages()[before];
    }

    private static Document awaitHistory(String reportId) throws InterruptedException {
        for (int i = 0; i < 120; i++) {
            // Takes the first history entry of the report; each test saves its own report, so any
            // entry found belongs to this test's run.
            final Document entry = TestServer.collection(ReportHistoryService.COLLECTION_NAME).find(Filters.eq("report_id", reportId)).first();
            if (entry != null) {
                return entry;
            }
            Thread.sleep(500);
        }
        // Sixty seconds without an entry fail the test.
        throw new AssertionError("No history entry for report " + reportId);
    }

    private static List<String> recipients(MimeMessage message) {
        try {
            // A message with no recipients gives an empty list, and any mail error is rethrown
            // unchecked.
            return message.getAllRecipients() == null ? List.of()
                    : new ArrayList<>(Arrays.stream(message.getAllRecipients()).map(Object::toString).toList());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
