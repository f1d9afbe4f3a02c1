// Host stand-in: an authentication service backend, made by the factory registered under its config type.
package org.zennoren.security.authservice;

import java.util.Optional;

import org.graylog2.shared.security.TypedBearerToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface AuthServiceBackend {
    Logger log = LoggerFactory.getLogger(AuthServiceBackend.class);

    String backendType();

    String backendId();

    /** Empty when the token does not sign anyone in. */
    Optional<AuthenticationDetails> authenticateAndProvision(TypedBearerToken token, ProvisionerService provisionerService);

    interface Factory<T extends AuthServiceBackend> {
        T create(AuthServiceBackendDTO backend);
    }
}
