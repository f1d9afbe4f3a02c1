package org.zennoren.plugins.security.authservice.backend.saml;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.time.Clock;
import java.time.Duration;
import java.util.Optional;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;

/**
 * The AuthnRequests waiting for their response; each can be used once, while it is young enough.
 */
public class SAMLAuthnRequestService {
    public static final String COLLECTION_NAME = "saml_authn_requests";

    private final MongoCollection<SAMLAuthnRequestDTO> collection;
    private final Clock clock;

    @Inject
    public SAMLAuthnRequestService(MongoCollections mongoCollections, Clock clock) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, SAMLAuthnRequestDTO.class);
        this.clock = clock;
    }

    public void create(SAMLAuthnRequestDTO request) {
        collection.insertOne(request);
    }

    /** Removes the request and answers it if it was younger than maxAge; an unknown or used one is empty. */
    public Optional<SAMLAuthnRequestDTO> consume(String authBackendId, String requestId, Duration maxAge) {
        return Optional.ofNullable(collection.findOneAndDelete(Filters.and(Filters.eq("auth_backend_id", authBackendId),
                        Filters.eq("request_id", requestId))))
                .filter(request -> request.createdAt().toInstant().plus(maxAge).isAfter(clock.instant()));
    }
}
