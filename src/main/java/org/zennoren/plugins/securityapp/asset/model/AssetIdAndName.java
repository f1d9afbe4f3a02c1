package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * An asset's id and name, read from the asset documents.
 */
public record AssetIdAndName(@Id @ObjectId String id, @JsonProperty("name") String name) {
}
