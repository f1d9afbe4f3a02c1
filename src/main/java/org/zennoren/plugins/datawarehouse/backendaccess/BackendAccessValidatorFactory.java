/*
 * Builds the access validator that matches a backend's storage type. create checks the runtime
 * class of the settings and hands each validator only the collaborators it uses. The S3 validator
 * gets the decrypt function and the JSON mapper. The file-system validator gets the path, the
 * cluster event bus, the node service and the mapper. The GCS validator gets its settings and the
 * mapper.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.backend.GCSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.backend.S3BackendSettingsDTO;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.security.encryption.EncryptedValueService;

@Singleton
public class BackendAccessValidatorFactory {
    private final EncryptedValueService encryptedValueService;
    private final ClusterEventBus clusterEventBus;
    private final NodeService<ServerNodeDto> nodeService;
    private final ObjectMapper objectMapper;

    @Inject
    public BackendAccessValidatorFactory(EncryptedValueService encryptedValueService, ClusterEventBus clusterEventBus, NodeService<ServerNodeDto> nodeService, ObjectMapper objectMapper) {
        this.encryptedValueService = encryptedValueService;
        this.clusterEventBus = clusterEventBus;
        this.nodeService = nodeService;
        this.objectMapper = objectMapper;
    }

    /**
     * Returns a new validator on every call and keeps no state between calls. Any settings subtype
     * other than the three checked here ends in IllegalArgumentException.
     */
    public BackendAccessValidator create(DataLakeBackendSettingsDTO settings) {
        if (settings instanceof S3BackendSettingsDTO s3BackendSettings) {
            // Decryption is passed in as a function rather than as a decrypted value, so the S3
            // validator decides when to call it.
            return new S3AccessValidator(s3BackendSettings, encryptedValueService::decrypt, objectMapper);
        } else if (settings instanceof FSBackendSettingsDTO fsBackendSettings) {
            // Of the file-system settings, only the output path is handed over.
            return new FileSystemAccessValidator(fsBackendSettings.outputPath(), clusterEventBus, nodeService, objectMapper);
        } else if (settings instanceof GCSBackendSettingsDTO gcsBackendSettings) {
            return new GCSBackendValidator(gcsBackendSettings, objectMapper);
        } else {
            throw new IllegalArgumentException("Invalid backend settings detected");
        }
    }
}
