// Host stand-in: a stored lookup data adapter, a document of the "lut_data_adapters" collection.
package org.graylog2.lookup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Carries no content pack field, unlike the host's data adapter record.
 */
public record DataAdapterDto(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                             @JsonProperty("_scope") @Nullable String scope,
                             @JsonProperty("title") String title,
                             @JsonProperty("description") @Nullable String description,
                             @JsonProperty("name") String name,
                             @JsonProperty("config") LookupDataAdapterConfiguration config) {
    public static final String COLLECTION_NAME = "lut_data_adapters";
}
