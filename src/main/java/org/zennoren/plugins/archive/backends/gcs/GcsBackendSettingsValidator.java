/*
 * Checks GCS backend settings and collects every problem into one ValidationResult instead of
 * stopping at the first. When previous settings are given, the output path and bucket must stay
 * unchanged. The spool directory and output path then go through the shared OutputPathValidator,
 * and finally a bucket client is opened to confirm the bucket exists. Settings of any other class
 * produce only a type error.
 */
package org.zennoren.plugins.archive.backends.gcs;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.zennoren.plugins.archive.validation.BackendSettingsValidator;
import org.zennoren.plugins.archive.validation.OutputPathValidator;
import org.graylog2.plugin.rest.ValidationResult;

public class GcsBackendSettingsValidator implements BackendSettingsValidator {
    private final OutputPathValidator outputPathValidator;
    private final GcsBucketFactory gcsBucketFactory;

    @Inject
    public GcsBackendSettingsValidator(OutputPathValidator outputPathValidator,
                                       GcsBucketFactory gcsBucketFactory) {
        this.outputPathValidator = outputPathValidator;
        this.gcsBucketFactory = gcsBucketFactory;
    }

    @Override
    public Set<String> supportedTypes() {
        return Collections.singleton(GcsBackendSettingsDTOV1.TYPE_NAME);
    }

    @Override
    public ValidationResult validate(ArchiveBackendSettingsDTO settingsDto, @Nullable ArchiveBackendSettingsDTO oldSettingsDto) {
        final ValidationResult result = new ValidationResult();
        if (settingsDto instanceof GcsBackendSettingsDTOV1) {
            final GcsBackendSettingsDTOV1 settingsv1 = (GcsBackendSettingsDTOV1) settingsDto;
            final GcsBackendSettingsDTOV1 oldSettingsv1 = (GcsBackendSettingsDTOV1) oldSettingsDto;
            // The checks for unchanged fields apply only when previous settings exist; on first
            // creation there is nothing to compare against.
            if (oldSettingsDto != null) {
                if (!settingsv1.outputPath().equals(oldSettingsv1.outputPath())) {
                    result.addError(GcsBackendSettingsDTOV1.FIELD_OUTPUT_PATH, "Setting cannot be modified!");
                }
                if (!settingsv1.bucket().equals(oldSettingsv1.bucket())) {
                    result.addError(GcsBackendSettingsDTOV1.FIELD_BUCKET, "Setting cannot be modified!");
                }
            }
            // Both paths are checked on every call, whether creating or updating, with their
            // errors added to the same result as the checks above.
            outputPathValidator.validate(result, GcsBackendSettingsDTOV1.FIELD_SPOOL_DIRECTORY, settingsv1.spoolDirectory(), true);

            outputPathValidator.validate(result, GcsBackendSettingsDTOV1.FIELD_OUTPUT_PATH, settingsv1.outputPath(), false);

            // Try-with-resources closes the client after the existence check. Any exception from
            // creating the client, querying it or closing it becomes a generic bucket error
            // instead of propagating, so the method still returns the collected result.
            try (final GcsBucketClient gcsBucket = gcsBucketFactory.create(settingsv1)) {
                if (!gcsBucket.bucketExists()) {
                    result.addError(GcsBackendSettingsDTOV1.FIELD_BUCKET, "Bucket does not exist!");
                }
            } catch (Exception e) {
                result.addError(GcsBackendSettingsDTOV1.FIELD_BUCKET, "An error has occurred during the bucket exist check.");
            }
        } else {
            result.addError("type", "Unsupported type passed: " + settingsDto.getClass());
        }
        return result;
    }
}
