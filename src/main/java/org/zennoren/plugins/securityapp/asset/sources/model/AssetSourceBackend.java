package org.zennoren.plugins.securityapp.asset.sources.model;

/**
 * An asset source: a directory or service that assets are imported from, made by the factory registered under its type's name.
 */
public interface AssetSourceBackend {
    interface Factory<T extends AssetSourceBackend> {
        T create();
    }
}
