/*
 * Wraps a set of users for JSON output under "users"; create only passes the set to the record's
 * constructor, so a null set stays null.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;

/**
 * The users that may be assigned.
 */
public record UsersResponse(@JsonProperty("users") Set<SimpleUserDto> users) {
    public static UsersResponse create(Set<SimpleUserDto> users) {
        return new UsersResponse(users);
    }
}
