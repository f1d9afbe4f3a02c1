/*
 * Wraps an AssetDto whose details hold a machine's owner, host names, and IP and MAC address
 * lists, each possibly null. The details answer the type name machine.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A machine, known by its host names, IP and MAC addresses.
 */
public class MachineAsset implements Asset {
    public static final String TYPE = "machine";

    private final AssetDto assetDto;

    public interface Factory extends Asset.Factory {
    }

    @Inject
    public MachineAsset(@Assisted AssetDto assetDto) {
        this.assetDto = assetDto;
    }

    public Details getAssetDetails() {
        // Requires the DTO to hold MachineAsset.Details. Any other details make this cast throw
        // ClassCastException.
        return (Details) assetDto.details();
    }

    @Override
    public AssetDetails getAssetDetailsResponse() {
        // Goes through the cast, so responses carry the typed machine details and fail the same
        // way on other details.
        return getAssetDetails();
    }

    public record Details(@JsonProperty("owner") @Nullable String owner,
                          @JsonProperty("hostnames") @Nullable List<String> hostnames,
                          @JsonProperty("ip_addresses") @Nullable List<String> ipAddresses,
                          @JsonProperty("mac_addresses") @Nullable List<String> macAddresses) implements AssetDetails {
        @Override
        public String type() {
            return TYPE;
        }
    }
}
