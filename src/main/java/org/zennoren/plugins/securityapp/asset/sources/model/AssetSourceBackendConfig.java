package org.zennoren.plugins.securityapp.asset.sources.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The configuration of an asset source: a directory or service that assets are imported from, typed by the registered name in "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public interface AssetSourceBackendConfig {
}
