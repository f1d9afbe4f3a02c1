// Host stand-in: a grant of a capability on a target entity to a grantee, kept in the "grants" collection.
package org.zennoren.security;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.grn.GRN;

public record GrantDTO(@Id @ObjectId @JsonProperty("id") String id,
                       @JsonProperty("grantee") String grantee,
                       @JsonProperty("capability") String capability,
                       @JsonProperty("target") String target,
                       @Nullable @JsonProperty("created_by") String createdBy) {
    public GrantDTO(String id, String grantee, String capability, String target) {
        this(id, grantee, capability, target, null);
    }

    /** A new grant (no id, no creator) of the capability on the target. */
    public static GrantDTO of(String grantee, String capability, GRN target) {
        return new GrantDTO(null, grantee, capability, target.toString());
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private final GrantDTO grant;
        private String target;

        private Builder(GrantDTO grant) {
            this.grant = grant;
            this.target = grant.target();
        }

        public Builder target(GRN target) {
            this.target = target.toString();
            return this;
        }

        public GrantDTO build() {
            return new GrantDTO(grant.id(), grant.grantee(), grant.capability(), target, grant.createdBy());
        }
    }
}
