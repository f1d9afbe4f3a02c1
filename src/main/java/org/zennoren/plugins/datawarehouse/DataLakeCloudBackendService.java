/*
 * Backend service for cloud deployments, where a single fixed backend is built from system
 * configuration instead of being stored. When the backend is enabled, the constructor builds
 * filesystem or S3 settings, verifies access and this cluster's assignment, and keeps the
 * resulting backend config. When it is disabled, no backend exists and the active backend id is
 * null. Read methods answer from this one in-memory backend, and methods that would change
 * configuration or backends throw UnsupportedOperationException.
 */
package org.zennoren.plugins.datawarehouse;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.backend.S3BackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessException;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessValidator;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessValidatorFactory;
import org.zennoren.plugins.datawarehouse.backendaccess.FSBackendAccessValidationEventHandler;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.utilities.StringUtils;

@Singleton
public class DataLakeCloudBackendService implements DataLakeBackendService{
    /**
     * Fixed id under which the one cloud backend is exposed and recorded as the active backend.
     */
    public static final String CLOUD_BACKEND_OBJECT_ID = "6777db8705c00ee78c5d80c9";
    private static final String CLOUD_BACKEND_TITLE = "Cloud backend";
    private static final String NOT_SUPPORTED_ON_CLOUD_MSG = "Not supported on cloud";
    private final DataLakeBackendConfig cloudBackendConfig;
    private final DataWarehouseConfig dataWarehouseConfig;
    private final BackendAccessValidatorFactory backendAccessValidatorFactory;
    private final EncryptedValueService encryptedValueService;
    private final ClusterConfigService clusterConfigService;
    /**
     * Read once from system configuration; the cloud backend and the active id exist only when it
     * is true.
     */
    private final boolean isEnabled;

    @Inject
    public DataLakeCloudBackendService(DataLakeSystemConfig systemConfig,
                                       BackendAccessValidatorFactory backendAccessValidatorFactory,
                                       EncryptedValueService encryptedValueService,
                                       ClusterConfigService clusterConfigService,
                                       FSBackendAccessValidationEventHandler fsBackendAccessValidationEventHandler) {
        this.backendAccessValidatorFactory = backendAccessValidatorFactory;
        this.encryptedValueService = encryptedValueService;
        this.isEnabled = systemConfig.isBackendEnabled();
        this.clusterConfigService = clusterConfigService;
        String activeBackendId = null;

        // Validation runs at construction. Missing settings or an unreachable backend throw and
        // stop the service from being created. This node's injected event handler already listens,
        // so it answers the shared-folder check.
        if (isEnabled) {
            // The output path is checked before the type switch because both the filesystem and
            // the S3 settings use it.
            StringUtils.requireNonBlank(systemConfig.getOutputPath(), "Output path is required");
            DataLakeBackendSettingsDTO backendSettingFromConfig = createBackendSettingFromConfig(systemConfig);
            testCloudAccessToBackend(backendSettingFromConfig);
            cloudBackendConfig = DataLakeBackendConfig.builder()
                    .id(CLOUD_BACKEND_OBJECT_ID)
                    .title(CLOUD_BACKEND_TITLE)
                    .description("Build in Data Lake backend")
                    .settings(backendSettingFromConfig)
                    .build();
            activeBackendId = cloudBackendConfig.id();
        } else {
            cloudBackendConfig = null;
        }
        // Always built, so getConfig never returns null; the active backend is the fixed id when
        // enabled and null otherwise, while commit interval and retention come from system
        // configuration either way.
        dataWarehouseConfig = new DataWarehouseConfig(activeBackendId,
                systemConfig.getIcebergCommitInterval(),
                systemConfig.getRetention());
    }

    /**
     * First tests that the backend can be reached, then checks that it is assigned to, or can be
     * claimed by, this cluster's id; a BackendAccessException from either step becomes an
     * IllegalStateException, which fails construction.
     */
    private void testCloudAccessToBackend(DataLakeBackendSettingsDTO backendSettingFromConfig) {
        BackendAccessValidator backendAccessValidator = backendAccessValidatorFactory.create(backendSettingFromConfig);
        try {
            backendAccessValidator.testAccess();
            final ClusterId clusterId = clusterConfigService.get(ClusterId.class);
            backendAccessValidator.assertAssignmentOrClaimBackend(clusterId);
        } catch (BackendAccessException e) {
            throw new IllegalStateException("Unable to access configured cloud backend for Data Lake:  %s".formatted(e.getMessage()));
        }
    }

    private DataLakeBackendSettingsDTO createBackendSettingFromConfig(DataLakeSystemConfig systemConfig) {
        // The backend type must be non-blank and one of the two values the switch handles; any
        // other value throws IllegalArgumentException.
        StringUtils.requireNonBlank(systemConfig.getBackendType(),
                StringUtils.f("%s: must be configured either to: %s or %s depending on the configured backend",
                        "data_warehouse_backend_type", "fs-1", "s3-1"));
        return switch (systemConfig.getBackendType()) {
            case "fs-1" -> {
                yield FSBackendSettingsDTO.builder()
                        .outputPath(systemConfig.getOutputPath())
                        .build();
            }
            case "s3-1" -> {
                // S3 requires a bucket, while region, endpoint and assume-role ARN are passed
                // through as configured.
                StringUtils.requireNonBlank(systemConfig.getS3Bucket(),
                        StringUtils.f("%s: must be configured when selecting a s3 backend", "data_warehouse_s3_bucket"));
                final EncryptedValue encryptedSecretAccessKey;
                // The secret key is encrypted only when an access key id is set; with none, the
                // settings carry no secret.
                if (org.apache.commons.lang3.StringUtils.isNotBlank(systemConfig.getS3AccessKeyId())) {
                    encryptedSecretAccessKey = encryptedValueService.encrypt(systemConfig.getS3SecretAccessKey());
                } else {
                    encryptedSecretAccessKey = null;
                }
                yield S3BackendSettingsDTO.builder()
                        .outputPath(systemConfig.getOutputPath())
                        .bucket(systemConfig.getS3Bucket())
                        .awsRegion(systemConfig.getS3Region())
                        .endpointUri(systemConfig.getS3EndpointUri())
                        .awsAccessKeyId(systemConfig.getS3AccessKeyId())
                        .awsSecretAccessKey(encryptedSecretAccessKey)
                        .awsAssumeRoleArn(systemConfig.getS3AssumeRoleArn())
                        .build();
            }
            default -> throw new IllegalArgumentException("Unsupported backend type: " + systemConfig.getBackendType());
        };
    }

    @Override
    public DataWarehouseConfig getConfig() {
        return dataWarehouseConfig;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public boolean isEnabled(DataWarehouseConfig config) {
        // True only when enabled and the given config names the fixed cloud backend as active; for
        // example, a config whose active backend is null gives false.
        return isEnabled && CLOUD_BACKEND_OBJECT_ID.equals(config.activeBackend());
    }

    @Override
    public DataWarehouseConfig writeConfig(final DataWarehouseConfig newConfig) {
        throw new UnsupportedOperationException(NOT_SUPPORTED_ON_CLOUD_MSG);
    }

    @Override
    public List<DataLakeBackendConfig> allBackends() {
        // Holds at most one backend: the cloud backend when enabled, otherwise an empty list.
        return isEnabled()? List.of(cloudBackendConfig) : List.of();
    }

    @Override
    public DataLakeBackendConfig saveBackend(final DataLakeBackendConfig newConfig) {
        throw new UnsupportedOperationException(NOT_SUPPORTED_ON_CLOUD_MSG);
    }

    @Override
    public Optional<DataLakeBackendConfig> getBackend(final String backendId) {
        // When disabled, every id yields empty; when enabled, only the fixed id matches.
        if (isEnabled() && backendId.equals(cloudBackendConfig.id())) {
            return Optional.of(cloudBackendConfig);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<DataLakeBackendConfig> findBackendByTitle(final String title) {
        // Matches only the exact fixed title, compared case-sensitively.
        if (isEnabled() && CLOUD_BACKEND_TITLE.equals(title)) {
            return Optional.of(cloudBackendConfig);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<DataLakeBackendConfig> deleteBackend(String backendId) {
        throw new UnsupportedOperationException(NOT_SUPPORTED_ON_CLOUD_MSG);
    }
}
