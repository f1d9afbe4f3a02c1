/*
 * Wraps an AssetDto for the group type. Its details record is empty and answers the type name
 * group.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

/**
 * A group asset: a registered type that asset validation does not accept.
 */
public class GroupAsset implements Asset {
    public static final String TYPE = "group";

    private final AssetDto assetDto;

    public interface Factory extends Asset.Factory {
    }

    @Inject
    public GroupAsset(@Assisted AssetDto assetDto) {
        this.assetDto = assetDto;
    }

    @Override
    public AssetDetails getAssetDetailsResponse() {
        // Returns the stored details as they are, with no cast, unlike the machine and user
        // assets.
        return assetDto.details();
    }

    public record Details() implements AssetDetails {
        @Override
        public String type() {
            return TYPE;
        }
    }
}
