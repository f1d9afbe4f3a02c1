// Host stand-in: the configuration of an authentication service backend, typed by its registered name.
package org.zennoren.security.authservice;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface AuthServiceBackendConfig {
    String type();
}
