package org.zennoren.plugins.report.render.pdf;

import java.util.Optional;

/**
 * The browser or its driver program that renders PDFs is missing.
 */
public class ReportingPreconditionsErrorException extends ChromeDriverException {
    public ReportingPreconditionsErrorException(String message) {
        super(message, Optional.empty(), null);
    }
}
