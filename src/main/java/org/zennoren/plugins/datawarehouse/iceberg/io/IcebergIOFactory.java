/*
 * Turns DataLakeIcebergSettings into the matching Iceberg FileIO, attaching metrics to each one.
 * FS gets a local FileIO that uses the raw MetricRegistry. S3 and GCS get FileIOs built from the
 * settings' Iceberg properties, each with a CustomFileIOMetricsContext for its backend, so their
 * counters fall under separate prefixes. An UNKNOWN type is refused with an exception.
 */
package org.zennoren.plugins.datawarehouse.iceberg.io;

import com.codahale.metrics.MetricRegistry;

import jakarta.inject.Inject;

import org.apache.iceberg.aws.s3.S3FileIOProperties;
import org.apache.iceberg.gcp.GCPProperties;
import org.apache.iceberg.gcp.gcs.GCSFileIOWithMetrics;
import org.apache.iceberg.io.FileIO;
import org.zennoren.plugins.datawarehouse.iceberg.DataLakeIcebergSettings;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergS3ClientFactory;
import org.zennoren.plugins.datawarehouse.iceberg.io.local.LocalFileIOWithMetrics;
import org.zennoren.plugins.datawarehouse.iceberg.io.s3.S3FileIOWithMetrics;

/**
 * Creates the Iceberg FileIO instance matching the configured storage backend type.
 */
public class IcebergIOFactory {
    private final MetricRegistry metricRegistry;
    private final CustomFileIOMetricsContext.Factory customFileIOMetricsContextFactory;
    private final IcebergS3ClientFactory s3ClientFactory;

    @Inject
    public IcebergIOFactory(
            final MetricRegistry metricRegistry,
            final CustomFileIOMetricsContext.Factory customFileIOMetricsContextFactory,
            final IcebergS3ClientFactory s3ClientFactory) {
        this.metricRegistry = metricRegistry;
        this.customFileIOMetricsContextFactory = customFileIOMetricsContextFactory;
        this.s3ClientFactory = s3ClientFactory;
    }

    public FileIO create(final DataLakeIcebergSettings settings) {
        // A switch expression over the enum that lists every constant needs no default, so adding
        // a new Type constant makes this fail to compile until it is handled.
        return switch (settings.type()) {
            case FS -> new LocalFileIOWithMetrics(metricRegistry);
            // The client is passed as a supplier, so s3ClientFactory.create runs whenever
            // S3FileIOWithMetrics calls get, not while the FileIO is built here.
            case S3 -> new S3FileIOWithMetrics(
                    () -> s3ClientFactory.create(settings),
                    new S3FileIOProperties(settings.icebergProperties()),
                    customFileIOMetricsContextFactory.create(DataLakeIcebergSettings.Type.S3));
            // GCS takes only properties and a GCS-prefixed metrics context; no client factory is
            // involved.
            case GCS -> new GCSFileIOWithMetrics(
                    new GCPProperties(settings.icebergProperties()),
                    customFileIOMetricsContextFactory.create(DataLakeIcebergSettings.Type.GCS));
            // Rejected here, before any IO object exists.
            case UNKNOWN -> throw new IllegalStateException("Unknown Iceberg IO configuration detected");
        };
    }
}
