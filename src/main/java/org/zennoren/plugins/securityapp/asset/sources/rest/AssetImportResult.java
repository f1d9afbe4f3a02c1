package org.zennoren.plugins.securityapp.asset.sources.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.asset.model.AssetDto;

/**
 * The outcome of saving a batch of imported assets: a summary message, the saved assets and one error per failed asset.
 */
public record AssetImportResult(@JsonProperty("success") boolean success,
                                @JsonProperty("message") String message,
                                @JsonProperty("imported_assets") List<AssetDto> importedAssets,
                                @JsonProperty("errors") List<String> errors) {
    public static AssetImportResult createSuccess(String message, List<AssetDto> importedAssets, List<String> errors) {
        return new AssetImportResult(true, message, importedAssets, errors);
    }
}
