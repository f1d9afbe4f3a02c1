package org.zennoren.plugins.report.api;

import com.google.common.base.Strings;

import java.util.Optional;

/**
 * Checks a report before it is stored.
 */
public class ReportValidator {
    public record ValidationError(String message) {
    }

    /** A report needs a title that is not blank. */
    public Optional<ValidationError> validate(ReportConfiguration report) {
        if (Strings.nullToEmpty(report.title()).isBlank()) {
            return Optional.of(new ValidationError("Report title must not be empty."));
        }
        return Optional.empty();
    }
}
