/*
 * Holds every stored field of an asset under its JSON names, with a Builder for new assets and
 * toBuilder for changed copies. The compact constructor gives each record its own category list,
 * and toBuilder followed by build repeats that copy. AssetHistoryCleanupPeriodical orders and
 * deletes history by the revision number, and details is typed through the "type" property of
 * AssetDetails.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.Vulnerability;

/**
 * An asset as stored, in the asset collection and, as a revision under "orig_id", in the asset history.
 */
public record AssetDto(@Id @ObjectId @Nullable String id,
                       @JsonProperty("name") String name,
                       @JsonProperty("created_at") @Nullable DateTime createdAt,
                       @JsonProperty("dn") @Nullable String dn,
                       @JsonProperty("source_asset_id") @Nullable String sourceAssetId,
                       @JsonProperty("category") @Nullable List<String> category,
                       @JsonProperty("priority") @Nullable Integer priority,
                       @JsonProperty("imported_from") @Nullable String importedFrom,
                       @JsonProperty("rev") int revision,
                       @JsonProperty("rev_date") @Nullable DateTime revisionDate,
                       @JsonProperty("orig_id") @Nullable String originalId,
                       @JsonProperty("details") AssetDetails details,
                       @JsonProperty("vulnerabilities") @Nullable List<Vulnerability> vulnerabilities,
                       @JsonProperty("vulnerability_factor") @Nullable Double vulnerabilityFactor,
                       @JsonProperty("risk_score") @Nullable Double riskScore,
                       @JsonProperty("normalized_risk_score") @Nullable Double normalizedRiskScore,
                       @JsonProperty("highest_risk_score") @Nullable Double highestRiskScore,
                       @JsonProperty("risk_event_definition_ids") @Nullable List<String> riskEventDefinitionIds) {
    /**
     * A null category stays null. Otherwise the new ArrayList separates the record from the
     * caller's list and turns an immutable input such as List.of into one that can be edited. The
     * other lists are stored as passed.
     */
    public AssetDto {
        // Categories are changed in place by their callers.
        category = category == null ? null : new ArrayList<>(category);
    }

    /**
     * Starts a Builder whose revision is 0 and whose other fields are null.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Carries all eighteen components across, so toBuilder().riskScore(5.0).build() changes one
     * value and keeps the rest. A new component must be added here too, or copies drop it to its
     * default.
     */
    public Builder toBuilder() {
        return builder()
                .id(id)
                .name(name)
                .createdAt(createdAt)
                .dn(dn)
                .sourceAssetId(sourceAssetId)
                .category(category)
                .priority(priority)
                .importedFrom(importedFrom)
                .revision(revision)
                .revisionDate(revisionDate)
                .originalId(originalId)
                .details(details)
                .vulnerabilities(vulnerabilities)
                .vulnerabilityFactor(vulnerabilityFactor)
                .riskScore(riskScore)
                .normalizedRiskScore(normalizedRiskScore)
                .highestRiskScore(highestRiskScore)
                .riskEventDefinitionIds(riskEventDefinitionIds);
    }

    /**
     * Fields left unset reach the record as null, including name and details, which the record
     * does not mark nullable.
     */
    public static class Builder {
        private String id;
        private String name;
        private DateTime createdAt;
        private String dn;
        private String sourceAssetId;
        private List<String> category;
        private Integer priority;
        private String importedFrom;
        /**
         * A primitive, so an unset revision is 0 rather than null.
         */
        private int revision;
        private DateTime revisionDate;
        private String originalId;
        private AssetDetails details;
        private List<Vulnerability> vulnerabilities;
        private Double vulnerabilityFactor;
        private Double riskScore;
        private Double normalizedRiskScore;
        private Double highestRiskScore;
        private List<String> riskEventDefinitionIds;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder createdAt(DateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder dn(String dn) {
            this.dn = dn;
            return this;
        }

        public Builder sourceAssetId(String sourceAssetId) {
            this.sourceAssetId = sourceAssetId;
            return this;
        }

        /**
         * Stored as given here; the record's constructor makes the copy.
         */
        public Builder category(List<String> category) {
            this.category = category;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder importedFrom(String importedFrom) {
            this.importedFrom = importedFrom;
            return this;
        }

        public Builder revision(int revision) {
            this.revision = revision;
            return this;
        }

        public Builder revisionDate(DateTime revisionDate) {
            this.revisionDate = revisionDate;
            return this;
        }

        public Builder originalId(String originalId) {
            this.originalId = originalId;
            return this;
        }

        public Builder details(AssetDetails details) {
            this.details = details;
            return this;
        }

        /**
         * Vulnerabilities are passed on as given, with no copy at either step.
         */
        public Builder vulnerabilities(List<Vulnerability> vulnerabilities) {
            this.vulnerabilities = vulnerabilities;
            return this;
        }

        public Builder vulnerabilityFactor(Double vulnerabilityFactor) {
            this.vulnerabilityFactor = vulnerabilityFactor;
            return this;
        }

        public Builder riskScore(Double riskScore) {
            this.riskScore = riskScore;
            return this;
        }

        /**
         * Set as given, since nothing here derives it from riskScore, so the two scores can
         * disagree unless the caller keeps them in step.
         */
        public Builder normalizedRiskScore(Double normalizedRiskScore) {
            this.normalizedRiskScore = normalizedRiskScore;
            return this;
        }

        public Builder highestRiskScore(Double highestRiskScore) {
            this.highestRiskScore = highestRiskScore;
            return this;
        }

        public Builder riskEventDefinitionIds(List<String> riskEventDefinitionIds) {
            this.riskEventDefinitionIds = riskEventDefinitionIds;
            return this;
        }

        /**
         * Arguments go by position in header order, so reordering or adding a component needs the
         * same change here.
         */
        public AssetDto build() {
            return new AssetDto(id, name, createdAt, dn, sourceAssetId, category, priority, importedFrom, revision, revisionDate, originalId, details, vulnerabilities, vulnerabilityFactor, riskScore, normalizedRiskScore, highestRiskScore, riskEventDefinitionIds);
        }
    }
}
