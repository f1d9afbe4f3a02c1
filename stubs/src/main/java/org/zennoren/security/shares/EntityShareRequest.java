// Host stand-in: a request to share an entity: each grantee GRN with the capability it gets.
package org.zennoren.security.shares;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import javax.annotation.Nullable;

public record EntityShareRequest(
        @JsonProperty("selected_grantee_capabilities") @Nullable Map<String, String> selectedGranteeCapabilities) {
}
