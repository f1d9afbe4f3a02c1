package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The type-specific part of an asset, stored under "details" and typed by its registered name in "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public interface AssetDetails {
    String type();
}
