package org.zennoren.plugins.securityapp.asset.sources.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The configuration of an asset import backend: what an asset source imports, users or machines, typed by the registered name in "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public interface AssetImportBackendConfig {
}
