// Host stand-in: a grant of a capability on a target entity to a grantee, kept in the "grants" collection.
package org.zennoren.security;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.mongojack.Id;
import org.mongojack.ObjectId;

public record GrantDTO(@Id @ObjectId @JsonProperty("id") String id,
                       @JsonProperty("grantee") String grantee,
                       @JsonProperty("capability") String capability,
                       @JsonProperty("target") String target) {
}
