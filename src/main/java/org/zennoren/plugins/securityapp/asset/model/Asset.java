package org.zennoren.plugins.securityapp.asset.model;

/**
 * An asset of one type, made from its stored form by the factory registered under the type's name.
 */
public interface Asset {
    AssetDetails getAssetDetailsResponse();

    interface Factory {
        Asset create(AssetDto assetDto);
    }
}
