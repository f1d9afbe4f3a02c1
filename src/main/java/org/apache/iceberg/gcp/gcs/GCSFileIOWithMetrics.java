package org.apache.iceberg.gcp.gcs;

import org.apache.iceberg.gcp.GCPProperties;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.zennoren.plugins.datawarehouse.iceberg.io.CustomFileIOMetricsContext;

/**
 * Iceberg file IO on GCS that reports its traffic to the metrics context. The GCS backend is not in
 * this build, so every file operation fails.
 */
public class GCSFileIOWithMetrics implements FileIO {
    private final GCPProperties gcpProperties;
    private final CustomFileIOMetricsContext metricsContext;

    public GCSFileIOWithMetrics(GCPProperties gcpProperties, CustomFileIOMetricsContext metricsContext) {
        this.gcpProperties = gcpProperties;
        this.metricsContext = metricsContext;
    }

    @Override
    public InputFile newInputFile(String path) {
        throw notInThisBuild();
    }

    @Override
    public OutputFile newOutputFile(String path) {
        throw notInThisBuild();
    }

    @Override
    public void deleteFile(String path) {
        throw notInThisBuild();
    }

    private static UnsupportedOperationException notInThisBuild() {
        return new UnsupportedOperationException("Iceberg file IO on GCS is not in this build");
    }
}
