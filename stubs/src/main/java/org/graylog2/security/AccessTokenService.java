// Host stand-in: the users' API access tokens in the "access_tokens" collection ({token, name, username, created_at});
// a token signs its user in as the user name of HTTP basic auth with the password "token".
package org.graylog2.security;

import com.google.common.io.BaseEncoding;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Optional;

import org.bson.Document;
import org.graylog2.database.MongoConnection;

public class AccessTokenService {
    public static final String COLLECTION_NAME = "access_tokens";
    /** The password that marks the user name of a sign-in as an access token. */
    public static final String TOKEN_PASSWORD = "token";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final MongoCollection<Document> tokens;

    @Inject
    public AccessTokenService(MongoConnection mongoConnection) {
        this.tokens = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
    }

    /** Makes a new token with the given name for the user; answers the token. */
    public String create(String userName, String name) {
        final byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        final String token = BaseEncoding.base32().omitPadding().lowerCase().encode(bytes);
        tokens.insertOne(new Document("token", token).append("name", name).append("username", userName).append("created_at", new Date()));
        return token;
    }

    /** The name of the user the token belongs to, if the token exists. */
    public Optional<String> userNameFor(String token) {
        return Optional.ofNullable(tokens.find(Filters.eq("token", token)).first()).map(document -> document.getString("username"));
    }

    public void destroy(String token) {
        tokens.deleteOne(Filters.eq("token", token));
    }
}
