package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.Map;

import org.apache.iceberg.aws.AwsClientProperties;
import org.apache.iceberg.aws.HttpClientProperties;
import org.apache.iceberg.aws.s3.S3FileIOProperties;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Creates the S3 client of an S3 backend's Iceberg file IO from the backend's Iceberg properties:
 * region, HTTP client, endpoint with path-style access and static keys where they are set.
 */
public class IcebergS3ClientFactory {

    /**
     * Builds a new client on every call; the caller owns and closes it. The client is built from
     * the property groups directly, as the library's default client factory would, without its
     * role-assuming parts (which need the STS SDK).
     */
    public S3Client create(DataLakeIcebergSettings settings) {
        final Map<String, String> properties = settings.icebergProperties();
        final AwsClientProperties awsClientProperties = new AwsClientProperties(properties);
        final HttpClientProperties httpClientProperties = new HttpClientProperties(properties);
        final S3FileIOProperties s3FileIOProperties = new S3FileIOProperties(properties);
        return S3Client.builder()
                .applyMutation(awsClientProperties::applyClientRegionConfiguration)
                .applyMutation(httpClientProperties::applyHttpClientConfigurations)
                .applyMutation(s3FileIOProperties::applyEndpointConfigurations)
                .applyMutation(s3FileIOProperties::applyServiceConfigurations)
                .applyMutation(builder -> s3FileIOProperties.applyCredentialConfigurations(awsClientProperties, builder))
                .applyMutation(s3FileIOProperties::applySignerConfiguration)
                .build();
    }
}
