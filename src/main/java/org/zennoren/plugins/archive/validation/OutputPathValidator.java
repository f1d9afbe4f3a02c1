package org.zennoren.plugins.archive.validation;

import jakarta.inject.Inject;

import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.graylog2.plugin.rest.ValidationResult;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.archive.backends.OutputTemplate;

/**
 * Checks a path setting of a backend: it is not blank and its template variables are known. A path
 * on this node's file system must also be absolute.
 */
public class OutputPathValidator {
    private final OutputTemplate.Factory outputTemplateFactory;

    @Inject
    public OutputPathValidator(OutputTemplate.Factory outputTemplateFactory) {
        this.outputTemplateFactory = outputTemplateFactory;
    }

    public void validate(ValidationResult result, String fieldName, String path, boolean localPath) {
        if (StringUtils.isBlank(path)) {
            result.addError(fieldName, "Path cannot be empty!");
            return;
        }
        if (!outputTemplateFactory.create("validation", DateTime.now(DateTimeZone.UTC)).isValid(path)) {
            result.addError(fieldName, "Invalid template variable in path!");
        }
        if (localPath && !Paths.get(path).isAbsolute()) {
            result.addError(fieldName, "Path must be absolute!");
        }
    }
}
