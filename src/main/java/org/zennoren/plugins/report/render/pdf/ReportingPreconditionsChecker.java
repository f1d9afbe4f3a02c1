/*
 * Checks the browser first and its driver second, stopping at the first failure, so one call
 * reports at most one missing program.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Checks that the browser and its driver program are there and can be run.
 */
public class ReportingPreconditionsChecker {
    private final ReportingPaths reportingPaths;

    @Inject
    public ReportingPreconditionsChecker(ReportingPaths reportingPaths) {
        this.reportingPaths = reportingPaths;
    }

    public void check() throws ReportingPreconditionsErrorException {
        checkExecutable("browser", reportingPaths.chromiumBinary(), "report_chromium_binary");
        checkExecutable("browser driver", reportingPaths.chromedriverBinary(), "report_chromedriver_binary");
    }

    private void checkExecutable(String name, Path path, String setting) throws ReportingPreconditionsErrorException {
        // A directory, a missing file or a link to nothing fails isRegularFile, and a file without
        // execute permission fails isExecutable; both give one message naming the setting to
        // change.
        if (!Files.isRegularFile(path) || !Files.isExecutable(path)) {
            throw new ReportingPreconditionsErrorException("Unable to generate reports: the " + name + " <" + path
                    + "> is missing or not executable. Install it or set \"" + setting + "\" to its path.");
        }
    }
}
