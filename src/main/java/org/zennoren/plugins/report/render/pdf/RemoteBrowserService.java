/*
 * Turns a RemoteBrowserRendering into PDF bytes by driving one ChromeDriver through a fixed
 * sequence. It checks preconditions, refuses to run as root unless the sandbox is disabled, opens
 * the render URI and waits for the login page, sets the session as an authentication cookie, and
 * loads the rendering's URL. It then waits for the frontend's completion or error marker and
 * prints the page through the DevTools protocol. A memoized supplier shares the driver across all
 * steps, and close() releases it. Wait failures are wrapped together with the browser's console
 * logs when those can be read.
 */
package org.zennoren.plugins.report.render.pdf;

import com.google.common.base.Suppliers;

import jakarta.inject.Inject;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.WebSession;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.Tools;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.v124.page.Page;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.openqa.selenium.support.ui.FluentWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemoteBrowserService implements Closeable {

    private static final String SANDBOX_DESIGN_URL = "https://chromium.googlesource.com/chromium/src/+/master/docs/design/sandbox.md";
    private static final Logger LOG = LoggerFactory.getLogger(RemoteBrowserService.class);
    /**
     * XPath matching any element whose text contains "Welcome to"; finding such an element is
     * treated as the sign that the login page has loaded.
     */
    public static final String LOGIN_DIALOG_SELECTOR = "//*[contains(text(), \"Welcome to\")]";

    private final boolean disableSandbox;
    private final URI renderUri;
    private final NotificationService notificationService;
    private final ReportingPreconditionsChecker reportingPreconditionsChecker;

    /**
     * Suppliers.memoize creates the driver on the first driver() call and returns that same
     * instance afterwards, so every step of a render talks to one browser.
     */
    private final Supplier<ChromeDriver> driverSupplier;

    private final int renderTimeout;
    private final Duration printTimeout;

    @Inject
    public RemoteBrowserService(ReportPluginConfiguration pluginConfiguration,
                                NotificationService notificationService,
                                ChromeDriverFactory chromeDriverFactory,
                                ReportingPreconditionsChecker reportingPreconditionsChecker
    ) {
        this.disableSandbox = pluginConfiguration.getDisableSandbox();
        this.renderTimeout = pluginConfiguration.getGenerationTimeout();
        this.renderUri = pluginConfiguration.getRenderUri();
        this.notificationService = notificationService;
        this.reportingPreconditionsChecker = reportingPreconditionsChecker;
        this.driverSupplier = Suppliers.memoize(chromeDriverFactory::create);
        this.printTimeout = Duration.ofSeconds(pluginConfiguration.getPrintTimeout());
    }

    byte[] render(RemoteBrowserRendering rendering, WebSession session) throws IOException, ChromeDriverException, ReportingPreconditionsErrorException {
        // The order matters because WebDriver accepts cookies only for the domain of the current
        // page, so the render URI must be loaded before the cookie is set, and the cookie must be
        // in place before the target URL is visited.
        reportingPreconditionsChecker.check();

        connectDriver();
        initializeSession(session);
        visit(rendering.constructUrl());
        waitForRenderComplete();
        return getPdf(rendering.getPrintOptions());
    }

    private ChromeDriver driver() {
        return driverSupplier.get();
    }

    private void connectDriver() throws IOException {
        final String user = System.getProperty("user.name");
        // The user.name system property names the account the JVM runs under. Running as root is
        // allowed only when the sandbox is disabled in configuration; otherwise a notification is
        // sent and the render stops with an IOException.
        if (user.equals("root") && !disableSandbox) {
            final String title = "Unable to start reporting engine";
            final String description = "For security reasons report generation shouldn't run as root user. Use the " +
                    "server option \"report_disable_sandbox = true\" to allow it anyway. More information about the sandbox " +
                    "design: " + SANDBOX_DESIGN_URL;
            LOG.error(description);
            sendSystemNotification(title, description);
            throw new IOException("Unable to create sandbox as root user.");
        }
        // These debug lines are the first driver() calls of a render, so the browser is created
        // here on first use; the cast expects an HTTP command executor.
        LOG.debug("Current Chromedriver session: " + driver().getSessionId());
        LOG.debug("Chromedriver backend URL: " + ((HttpCommandExecutor) driver().getCommandExecutor()).getAddressOfRemoteServer());
    }

    @Override
    public void close() {
        // A session that is already gone, or a browser that cannot be reached, is logged instead
        // of thrown, so closing never fails the caller.
        try {
            driver().close();
        } catch (NoSuchSessionException | UnreachableBrowserException e) {
            LOG.error("Failed to shutdown report render engine, process unavailable.");
        }
    }

    private Optional<List<String>> browserLogs() {
        // Any failure yields an empty Optional, so fetching logs while building an error never
        // replaces that error.
        try {
            final LogEntries logs = driver().manage().logs().get("browser");

            return Optional.of(
                    logs.getAll().stream()
                            .map(LogEntry::toString)
                            .collect(Collectors.toList())
            );
        } catch (Exception e) {
            LOG.error("Unable to retrieve browser logs: ", e);
            return Optional.empty();
        }
    }

    private void initializeSession(WebSession session) throws ChromeDriverException {
        driver().get(renderUri.toString());

        waitForLogin();

        driver().manage().addCookie(createCookie(session));
    }

    private Cookie createCookie(WebSession session) {
        // The cookie carries the session ID under the name authentication, is HttpOnly, and is
        // marked Secure only when the render URI's scheme is https, compared without regard to
        // case.
        return new Cookie.Builder("authentication", session.getSession().getId().toString())
                .isHttpOnly(true)
                .isSecure(renderUri.getScheme().equalsIgnoreCase("https"))
                .build();
    }

    private void visit(String url) throws MalformedURLException {
        // Resolution follows java.net.URL rules: a relative path is joined to the base, a path
        // starting with a slash replaces the base path, and an absolute URL replaces the base
        // entirely.
        driver().get(new URL(this.renderUri.toURL(), url).toString());
    }

    private void waitForLogin() throws ChromeDriverException {
        FluentWait<WebDriver> wait = waiter()
                .withMessage("Waiting for initial frontend login failed");

        try {
            // Each one-second poll checks the live page for the login marker; any failure, timeout
            // included, becomes a ChromeDriverException carrying the browser logs.
            wait.until(
                    $ -> !driver().findElements(By.xpath(LOGIN_DIALOG_SELECTOR)).isEmpty()
            );
        } catch (Exception e) {
            throw new ChromeDriverException("Waiting for initial frontend login failed.", browserLogs(), e);
        }
    }

    private void waitForRenderComplete() throws ChromeDriverException {
        FluentWait<WebDriver> wait = waiter()
                .withMessage("Waiting for report to render failed");

        try {
            wait.until(
                    $ -> {
                        // The error marker is checked before the completion marker on each poll,
                        // so a page showing both reports the error, and its text becomes the
                        // exception message.
                        driver().findElements(By.id("render-error")).stream()
                                .findAny()
                                .map(WebElement::getText)
                                .ifPresent(err -> {
                                    throw new FrontendException(err);
                                });

                        return !driver().findElements(By.id("render-complete")).isEmpty();
                    }
            );
        } catch (FrontendException e) {
            throw e;
        } catch (Exception e) {
            throw new ChromeDriverException(
                    "Render engine is unable to fully generate requested report, aborting.",
                    browserLogs(),
                    e
            );
        }
    }

    private FluentWait<WebDriver> waiter() {
        // Each call builds a fresh wait, so the login wait and the render wait each get the full
        // timeout. With a 60-second setting, a render can spend up to about two minutes waiting,
        // with about 60 polls per wait.
        return new FluentWait<WebDriver>(driver())
                .withTimeout(Duration.ofSeconds(renderTimeout))
                .pollingEvery(Duration.ofSeconds(1));
    }

    private byte[] getPdf(PrintOptions printOptions) {
        if (disableSandbox) {
            LOG.warn("Chrome sandboxing is currently disabled. Please validate your security settings!");
        }

        LOG.debug("printOptions: {}", printOptions);

        try (final DevTools devTools = driver().getDevTools()) {
            devTools.createSessionIfThereIsNotOne();

            // page sizes are given in centimeters, the DevTools protocol expects inches
            final var printToPDFRequest = Page.printToPDF(
                    Optional.of(printOptions.isLandscape()),
                    Optional.of(true), //header and footer will be visible
                    Optional.of(false),
                    Optional.of(1.0),
                    Optional.of(printOptions.getPageSize().width() / 2.54),
                    Optional.of(printOptions.getPageSize().height() / 2.54),
                    Optional.empty(), //topMarginParam
                    Optional.empty(), //bottomMarginParam
                    Optional.empty(), //leftMarginParam
                    Optional.empty(), //rightMarginParam
                    Optional.empty(), //pageRangesParam
                    printOptions.getFormattedHeader(),
                    printOptions.getFormattedFooter(),
                    Optional.of(false), //preferCSSPageSizeParam
                    Optional.empty(), //transferModeParam
                    Optional.of(false), // generate tagged (accessible) PDF
                    Optional.of(false) // generateDocumentOutline
            );

            // This command is bounded by printTimeout, not the render timeout, and its response
            // carries the PDF as Base64 text that is decoded into raw bytes.
            final var pdfResponse = devTools.send(
                    printToPDFRequest,
                    printTimeout
            );

            return Base64.getDecoder().decode(pdfResponse.getData().getBytes(Charset.defaultCharset()));
        }
    }

    private void sendSystemNotification(String title, String description) {
        // The notification is stamped in UTC, has normal severity and the generic type, and
        // carries the title and description as details; publishIfFirst decides whether it is
        // actually published.
        final Notification notification = notificationService.buildNow()
                .addTimestamp(Tools.nowUTC())
                .addSeverity(Notification.Severity.NORMAL)
                .addType(Notification.Type.GENERIC)
                .addDetail("title", title)
                .addDetail("description", description);

        this.notificationService.publishIfFirst(notification);
    }

}
