package org.zennoren.plugins.datawarehouse.backendaccess;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;
import java.util.function.Function;

import org.zennoren.plugins.datawarehouse.backend.S3BackendSettingsDTO;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.security.encryption.EncryptedValue;

/**
 * Checks access to an S3 bucket and keeps the cluster claim in it. The S3 backend is not in this
 * build, so every check fails.
 */
public class S3AccessValidator implements BackendAccessValidator {
    private final S3BackendSettingsDTO accessDetails;
    private final Function<EncryptedValue, String> decrypt;
    private final ObjectMapper objectMapper;

    public S3AccessValidator(S3BackendSettingsDTO accessDetails,
                             Function<EncryptedValue, String> decrypt,
                             ObjectMapper objectMapper) {
        this.accessDetails = accessDetails;
        this.decrypt = decrypt;
        this.objectMapper = objectMapper;
    }

    @Override
    public void testAccess() throws BackendAccessException {
        throw notInThisBuild();
    }

    @Override
    public Optional<ClusterId> readClusterAssignment() throws BackendAccessException {
        throw notInThisBuild();
    }

    @Override
    public boolean claimBackendForCluster(ClusterId clusterId) {
        throw notInThisBuild();
    }

    @Override
    public void removeClusterAssignment(ClusterId clusterId) throws BackendAccessException {
        throw notInThisBuild();
    }

    private static UnsupportedOperationException notInThisBuild() {
        return new UnsupportedOperationException("S3 backend access is not in this build");
    }
}
