package org.zennoren.plugins.securityapp.asset.sources.model;

/**
 * An asset import backend: what an asset source imports, users or machines, made by the factory registered under its type's name.
 */
public interface AssetImportBackend {
    interface Factory<T extends AssetImportBackend> {
        T create();
    }
}
