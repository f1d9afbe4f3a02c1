/*
 * Wraps an AssetDto whose details hold a person's user names, user ids, email addresses, and first
 * and last name, each possibly null. The details answer the type name user.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A person, known by user names, user ids and email addresses.
 */
public class UserAsset implements Asset {
    public static final String TYPE = "user";

    private final AssetDto assetDto;

    public interface Factory extends Asset.Factory {
    }

    @Inject
    public UserAsset(@Assisted AssetDto assetDto) {
        this.assetDto = assetDto;
    }

    public Details getAssetDetails() {
        // Requires the DTO to hold UserAsset.Details. Any other details make this cast throw
        // ClassCastException.
        return (Details) assetDto.details();
    }

    @Override
    public AssetDetails getAssetDetailsResponse() {
        // Goes through the cast, so responses carry the typed user details and fail the same way
        // on other details.
        return getAssetDetails();
    }

    public record Details(@JsonProperty("usernames") @Nullable List<String> usernames,
                          @JsonProperty("user_ids") @Nullable List<String> userIds,
                          @JsonProperty("email_addresses") @Nullable List<String> emailAddresses,
                          @JsonProperty("first_name") @Nullable String firstName,
                          @JsonProperty("last_name") @Nullable String lastName) implements AssetDetails {
        @Override
        public String type() {
            return TYPE;
        }
    }
}
