/*
 * Reads the three paths once, when constructed, from the plugin and server configuration, so later
 * changes to either are not seen by this instance.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;

import java.nio.file.Path;

import org.graylog2.Configuration;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;

/**
 * Where the browser and its driver program are, and the folder for rendered reports in the
 * server's data folder.
 */
public class ReportingPaths {
    private final Path chromiumBinary;
    private final Path chromedriverBinary;
    private final Path cacheDir;

    @Inject
    public ReportingPaths(ReportPluginConfiguration pluginConfiguration, Configuration configuration) {
        // Path.of throws InvalidPathException for text that is not a valid path, so a bad setting
        // fails at injection rather than at render time.
        this.chromiumBinary = Path.of(pluginConfiguration.getChromiumBinary());
        this.chromedriverBinary = Path.of(pluginConfiguration.getChromedriverBinary());
        // Resolving only builds the path; the folder is not created here.
        this.cacheDir = configuration.getDataDir().resolve("report-cache");
    }

    public Path chromiumBinary() {
        return chromiumBinary;
    }

    public Path chromedriverBinary() {
        return chromedriverBinary;
    }

    public Path cacheDir() {
        return cacheDir;
    }
}
