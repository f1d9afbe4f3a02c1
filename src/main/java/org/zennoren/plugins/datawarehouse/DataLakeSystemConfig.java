/*
 * The configuration library reads settings into the annotated fields. A field keeps its
 * initializer when its setting is absent, so the backend is off, the commit interval falls back to
 * the warehouse default, and all other values stay null. Duration settings go through the nested
 * converter, and the getters return the fields unchanged.
 */
package org.zennoren.plugins.datawarehouse;

import com.github.joschi.jadconfig.Converter;
import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ParameterException;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.time.Duration;

import org.graylog2.plugin.PluginConfigBean;

/**
 * The data lake backend given by the settings file, used where backends are not managed through
 * the API (cloud deployments).
 */
@SuppressWarnings("FieldMayBeFinal")
public class DataLakeSystemConfig implements PluginConfigBean {
    /**
     * False unless the setting is present and true.
     */
    @Parameter("data_warehouse_backend_enabled")
    private boolean backendEnabled = false;

    @Parameter("data_warehouse_backend_type")
    private String backendType;

    @Parameter("data_warehouse_output_path")
    private String outputPath;

    /**
     * Uses DataWarehouseConfig's default interval when the setting is absent.
     */
    @Parameter(value = "data_warehouse_iceberg_commit_interval", converter = JavaDurationConverter.class)
    private Duration icebergCommitInterval = DataWarehouseConfig.DEFAULT_ICEBERG_COMMIT_INTERVAL;

    /**
     * Has no initializer, so the field stays null when the setting is absent.
     */
    @Parameter(value = "data_warehouse_retention", converter = JavaDurationConverter.class)
    private Duration retention;

    @Parameter("data_warehouse_s3_bucket")
    private String s3Bucket;

    @Parameter("data_warehouse_s3_region")
    private String s3Region;

    @Parameter("data_warehouse_s3_endpoint_uri")
    private URI s3EndpointUri;

    @Parameter("data_warehouse_s3_access_key_id")
    private String s3AccessKeyId;

    @Parameter("data_warehouse_s3_secret_access_key")
    private String s3SecretAccessKey;

    @Parameter("data_warehouse_s3_assume_role_arn")
    private String s3AssumeRoleArn;

    public boolean isBackendEnabled() {
        return backendEnabled;
    }

    @Nullable
    public String getBackendType() {
        return backendType;
    }

    @Nullable
    public String getOutputPath() {
        return outputPath;
    }

    public Duration getIcebergCommitInterval() {
        return icebergCommitInterval;
    }

    /**
     * The global retention, or null when data is kept without limit.
     */
    @Nullable
    public Duration getRetention() {
        return retention;
    }

    @Nullable
    public String getS3Bucket() {
        return s3Bucket;
    }

    @Nullable
    public String getS3Region() {
        return s3Region;
    }

    @Nullable
    public URI getS3EndpointUri() {
        return s3EndpointUri;
    }

    @Nullable
    public String getS3AccessKeyId() {
        return s3AccessKeyId;
    }

    @Nullable
    public String getS3SecretAccessKey() {
        return s3SecretAccessKey;
    }

    @Nullable
    public String getS3AssumeRoleArn() {
        return s3AssumeRoleArn;
    }

    /**
     * Reads a setting as a {@link Duration}, written either as an ISO-8601 duration ("PT15M") or
     * as a number with a unit ("15m", "30s", "7d").
     */
    public static class JavaDurationConverter implements Converter<Duration> {
        @Override
        public Duration convertFrom(String value) {
            // Trimming first lets surrounding spaces pass either parser; the error message still
            // quotes the untrimmed value.
            final String trimmed = value.trim();
            try {
                // A leading P in either case selects ISO-8601, e.g. "PT15M" is 15 minutes;
                // Duration.parse also accepts lower-case letters.
                if (trimmed.startsWith("P") || trimmed.startsWith("p")) {
                    return Duration.parse(trimmed);
                }
                // Any other value goes through the configuration library's duration syntax and is
                // carried over in milliseconds, e.g. "15m" becomes 900000 ms.
                return Duration.ofMillis(com.github.joschi.jadconfig.util.Duration.parse(trimmed).toMilliseconds());
            } catch (RuntimeException e) {
                // A runtime failure of either parser, e.g. for "abc", is rethrown as a
                // ParameterException that quotes the value, so the configuration library reports
                // it as a bad setting.
                throw new ParameterException("Couldn't convert value \"" + value + "\" to a duration", e);
            }
        }

        @Override
        public String convertTo(Duration value) {
            // Writes the ISO-8601 form, e.g. 15 minutes as "PT15M", which convertFrom reads back
            // through its P branch.
            return value.toString();
        }
    }
}
