package org.zennoren.plugins.datawarehouse.iceberg.io.s3;

import java.util.Map;

import org.apache.iceberg.aws.s3.S3FileIO;
import org.apache.iceberg.aws.s3.S3FileIOProperties;
import org.apache.iceberg.aws.s3.S3InputFile;
import org.apache.iceberg.aws.s3.S3OutputFile;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.util.SerializableSupplier;
import org.zennoren.plugins.datawarehouse.iceberg.io.CustomFileIOMetricsContext;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Iceberg's S3 file IO whose input and output files report read and written bytes and operations
 * to the given metrics context rather than to the library's own metrics.
 */
public class S3FileIOWithMetrics extends S3FileIO {
    private final S3FileIOProperties s3FileIOProperties;
    private final CustomFileIOMetricsContext metricsContext;

    /**
     * The client is created by the supplier on first use and closed with this file IO.
     */
    public S3FileIOWithMetrics(SerializableSupplier<S3Client> s3Client,
                               S3FileIOProperties s3FileIOProperties,
                               CustomFileIOMetricsContext metricsContext) {
        super(s3Client, s3FileIOProperties);
        this.s3FileIOProperties = s3FileIOProperties;
        this.metricsContext = metricsContext;
    }

    /**
     * This file IO is built from its S3 properties, not initialised with catalog properties, so it
     * has none: Iceberg's readers then use their defaults (no manifest cache).
     */
    @Override
    public Map<String, String> properties() {
        return Map.of();
    }

    @Override
    public InputFile newInputFile(String path) {
        return S3InputFile.fromLocation(path, client(), s3FileIOProperties, metricsContext);
    }

    @Override
    public InputFile newInputFile(String path, long length) {
        return S3InputFile.fromLocation(path, length, client(), s3FileIOProperties, metricsContext);
    }

    @Override
    public OutputFile newOutputFile(String path) {
        return S3OutputFile.fromLocation(path, client(), s3FileIOProperties, metricsContext);
    }
}
