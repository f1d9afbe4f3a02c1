package org.zennoren.plugins.datawarehouse.iceberg.io.s3;

import org.apache.iceberg.aws.s3.S3FileIOProperties;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.util.SerializableSupplier;
import org.zennoren.plugins.datawarehouse.iceberg.io.CustomFileIOMetricsContext;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Iceberg file IO on S3 that reports its traffic to the metrics context. The S3 backend is not in
 * this build, so every file operation fails.
 */
public class S3FileIOWithMetrics implements FileIO {
    private final SerializableSupplier<S3Client> s3Client;
    private final S3FileIOProperties s3FileIOProperties;
    private final CustomFileIOMetricsContext metricsContext;

    public S3FileIOWithMetrics(SerializableSupplier<S3Client> s3Client,
                               S3FileIOProperties s3FileIOProperties,
                               CustomFileIOMetricsContext metricsContext) {
        this.s3Client = s3Client;
        this.s3FileIOProperties = s3FileIOProperties;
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
        return new UnsupportedOperationException("Iceberg file IO on S3 is not in this build");
    }
}
