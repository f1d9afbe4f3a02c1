package org.zennoren.plugins.datawarehouse.externaldatalake.info;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Contains information about a single Data Lake.
 */
public record DataLakeInfo(@JsonProperty("id") String id,
                           @JsonProperty("type") DataLakeType type,
                           @JsonProperty("title") String title,
                           @JsonProperty("active") boolean active,
                           @JsonProperty("storage_type") DataLakeStorageType storageType) {
}
