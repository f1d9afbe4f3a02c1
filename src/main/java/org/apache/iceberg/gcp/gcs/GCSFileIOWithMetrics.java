package org.apache.iceberg.gcp.gcs;

import com.google.cloud.NoCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.util.Map;

import org.apache.iceberg.gcp.GCPProperties;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.util.SerializableSupplier;
import org.zennoren.plugins.datawarehouse.iceberg.io.CustomFileIOMetricsContext;

/**
 * Iceberg's GCS file IO whose input and output files report their traffic to the given metrics
 * context instead of the library's own. It lives in the library's package to reach its file
 * classes. The storage client is built from the GCP properties as the library builds it.
 */
public class GCSFileIOWithMetrics extends GCSFileIO {
    private final GCPProperties gcpProperties;
    private final CustomFileIOMetricsContext metricsContext;

    public GCSFileIOWithMetrics(GCPProperties gcpProperties, CustomFileIOMetricsContext metricsContext) {
        super(storage(gcpProperties), gcpProperties);
        this.gcpProperties = gcpProperties;
        this.metricsContext = metricsContext;
    }

    private static SerializableSupplier<Storage> storage(GCPProperties gcpProperties) {
        return () -> {
            final StorageOptions.Builder builder = StorageOptions.newBuilder();
            gcpProperties.projectId().ifPresent(builder::setProjectId);
            gcpProperties.clientLibToken().ifPresent(builder::setClientLibToken);
            gcpProperties.serviceHost().ifPresent(builder::setHost);
            if (gcpProperties.noAuth()) {
                builder.setCredentials(NoCredentials.getInstance());
            }
            return builder.build().getService();
        };
    }

    /**
     * Built from GCP properties rather than initialized from a map, this IO has no raw properties;
     * the library would return null here.
     */
    @Override
    public Map<String, String> properties() {
        return Map.of();
    }

    @Override
    public InputFile newInputFile(String path) {
        return GCSInputFile.fromLocation(path, client(), gcpProperties, metricsContext);
    }

    @Override
    public InputFile newInputFile(String path, long length) {
        return GCSInputFile.fromLocation(path, length, client(), gcpProperties, metricsContext);
    }

    @Override
    public OutputFile newOutputFile(String path) {
        return GCSOutputFile.fromLocation(path, client(), gcpProperties, metricsContext);
    }
}
