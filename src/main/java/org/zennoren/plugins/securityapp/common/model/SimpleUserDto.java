package org.zennoren.plugins.securityapp.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user as the security features list them for assignment.
 */
public record SimpleUserDto(@JsonProperty("id") String id,
                            @JsonProperty("username") String username,
                            @JsonProperty("full_name") String fullName) {
}
