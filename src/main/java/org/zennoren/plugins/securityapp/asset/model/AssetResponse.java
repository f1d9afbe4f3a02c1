/*
 * Carries an asset out to JSON under snake_case names, with its vulnerabilities and its raw and
 * normalized risk scores beside the stored fields. Creation time, priority, import source,
 * revision date and both scores may be null. Revision is a primitive int, so it always has a
 * value.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.Vulnerability;

/**
 * An asset as the REST API and other features show it.
 */
public record AssetResponse(@JsonProperty("id") String id,
                            @JsonProperty("name") String name,
                            @JsonProperty("created_at") @Nullable DateTime createdAt,
                            @JsonProperty("dn") String dn,
                            @JsonProperty("category") List<String> category,
                            @JsonProperty("priority") @Nullable Integer priority,
                            @JsonProperty("imported_from") @Nullable String importedFrom,
                            @JsonProperty("rev") int revision,
                            @JsonProperty("rev_date") @Nullable DateTime revisionDate,
                            @JsonProperty("details") AssetDetails details,
                            @JsonProperty("vulnerabilities") List<Vulnerability> vulnerabilities,
                            @JsonProperty("risk_score") @Nullable Double riskScore,
                            @JsonProperty("normalized_risk_score") @Nullable Double normalizedRiskScore) {
    /**
     * Passes its thirteen arguments to the canonical constructor in the same order, so callers
     * must keep to that order. Details and the two lists are passed on as given, null included.
     */
    public static AssetResponse create(String id, String name, DateTime createdAt, String dn, List<String> category,
                                       Integer priority, String importedFrom, int revision, DateTime revisionDate,
                                       AssetDetails details, List<Vulnerability> vulnerabilities, Double riskScore,
                                       Double normalizedRiskScore) {
        return new AssetResponse(id, name, createdAt, dn, category, priority, importedFrom, revision, revisionDate,
                details, vulnerabilities, riskScore, normalizedRiskScore);
    }
}
