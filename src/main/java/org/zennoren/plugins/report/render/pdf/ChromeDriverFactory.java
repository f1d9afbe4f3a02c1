package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Level;

import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;

/**
 * Starts headless browser sessions. All sessions share one driver program; browser and driver are
 * taken from their configured paths, never looked up or downloaded.
 */
@Singleton
public class ChromeDriverFactory {
    private final ReportingPaths reportingPaths;
    private final boolean disableSandbox;
    private ChromeDriverService driverService;

    @Inject
    public ChromeDriverFactory(ReportingPaths reportingPaths, ReportPluginConfiguration pluginConfiguration) {
        this.reportingPaths = reportingPaths;
        this.disableSandbox = pluginConfiguration.getDisableSandbox();
        // The driver program outlives its sessions; nothing else would end it.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopDriverService, "chromedriver-shutdown"));
    }

    /**
     * A new headless browser session that keeps the browser's console log.
     */
    public ChromeDriver create() {
        final ChromeOptions options = new ChromeOptions();
        options.setBinary(reportingPaths.chromiumBinary().toFile());
        options.addArguments("--headless=new");
        if (disableSandbox) {
            options.addArguments("--no-sandbox");
        }
        final LoggingPreferences loggingPreferences = new LoggingPreferences();
        loggingPreferences.enable(LogType.BROWSER, Level.ALL);
        options.setCapability(ChromeOptions.LOGGING_PREFS, loggingPreferences);
        return new ChromeDriver(driverService(), options);
    }

    /**
     * The running driver program. Selenium stops it when a session fails to start, and a stopped
     * one cannot start again, so a new one replaces it then.
     */
    private synchronized ChromeDriverService driverService() {
        if (driverService == null || !driverService.isRunning()) {
            driverService = new ChromeDriverService.Builder()
                    .usingDriverExecutable(reportingPaths.chromedriverBinary().toFile())
                    .usingAnyFreePort()
                    .build();
            try {
                driverService.start();
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to start the browser driver " + reportingPaths.chromedriverBinary(), e);
            }
        }
        return driverService;
    }

    private synchronized void stopDriverService() {
        if (driverService != null) {
            driverService.stop();
        }
    }
}
