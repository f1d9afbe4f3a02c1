/*
 * Handles drawdown contracts from token to checkout. Tokens are verified and read through a JWT
 * parser taken from its provider on each use. Activation posts the raw token to the license server
 * and saves a contract only after a 2xx reply, and checkout posts each live contract's token
 * subject. All server calls share one HTTP client with a 10-second connect timeout, and an
 * unreachable server is mapped to status 503, so callers see a refusal instead of an exception.
 */
package org.zennoren.plugins.license.drawdown;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtParser;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;
import jakarta.ws.rs.BadRequestException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.license.drawdown.contract.ContractDbService;
import org.zennoren.plugins.license.drawdown.contract.ContractDto;
import org.zennoren.plugins.license.token.LicenseToken;

/**
 * Drawdown contracts: an activation token is verified like every license token, activated with
 * the license server, and its live contracts are checked out with that server at a fixed rate.
 */
public class DrawdownLicenseService {
    private static final Logger LOG = LoggerFactory.getLogger(DrawdownLicenseService.class);
    private static final String ACTIVATION_TYPE = "drawdown_activation";

    private final Provider<JwtParser> jwtParser;
    private final ContractDbService contractDbService;
    private final URI licenseServerUrl;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Inject
    public DrawdownLicenseService(Provider<JwtParser> jwtParser, ContractDbService contractDbService,
                                  @Named("drawdown_license_server_url") URI licenseServerUrl) {
        this.jwtParser = jwtParser;
        this.contractDbService = contractDbService;
        this.licenseServerUrl = licenseServerUrl;
    }

    public boolean isDrawdownActivationToken(String token) {
        // Parsing verifies the signature, so an invalid token throws from the parser before the
        // type claim is compared. A missing type claim yields null and therefore false.
        return ACTIVATION_TYPE.equals(claims(token).get("type", String.class));
    }

    public LicenseToken parseToken(String token) {
        final Claims claims = claims(token);
        // Absent date claims stay null through dateTime(); present ones become UTC Joda times.
        return LicenseToken.builder()
                .id(claims.getId())
                .issuer(claims.getIssuer())
                .subject(claims.getSubject())
                .audience(claims.getAudience() == null ? null : String.join(",", claims.getAudience()))
                .issueDate(dateTime(claims.getIssuedAt()))
                .expirationDate(dateTime(claims.getExpiration()))
                .notBeforeDate(dateTime(claims.getNotBefore()))
                .build();
    }

    public Optional<String> tokenExists(String token) {
        // Duplicates are detected by token subject alone, so a second token with the same subject
        // is reported even if its other claims differ.
        return contractDbService.contractWithTokenSubjectExists(parseToken(token).subject())
                ? Optional.of("Contract already exists!") : Optional.empty();
    }

    /** Activates the contract with the license server and stores it once the server accepts it. */
    public LicenseToken handleLicense(String token) {
        final LicenseToken licenseToken = parseToken(token);
        // The token is parsed first, so an unverifiable token throws before any request is sent.
        // The raw token is then the request body.
        final int status = post("activate", token);
        // Integer division keeps only the status class: 204 gives 2 and passes, while the 503 used
        // for an unreachable server gives 5 and is refused.
        if (status / 100 != 2) {
            throw new BadRequestException("The license server refused the activation (HTTP " + status + ")");
        }
        // A refused activation stores nothing. The start date falls back to the issue date when
        // the token has no not-before date, and licenseIds starts empty through the builder
        // default.
        contractDbService.save(ContractDto.builder()
                .tokenSubject(licenseToken.subject())
                .startDate(zonedDateTime(licenseToken.notBeforeDate() == null ? licenseToken.issueDate() : licenseToken.notBeforeDate()))
                .endDate(zonedDateTime(licenseToken.expirationDate()))
                .build());
        return licenseToken;
    }

    /** Checks every live contract out with the license server. */
    public void checkout() {
        // Which contracts count as live is decided by the contract store against the current UTC
        // instant.
        for (ContractDto contract : contractDbService.getLiveContracts(ZonedDateTime.now(ZoneOffset.UTC))) {
            // A refusal is only logged and the loop moves on, so a failed checkout waits for the
            // next periodic run.
            final int status = post("checkout", contract.tokenSubject());
            if (status / 100 != 2) {
                LOG.warn("The license server refused the checkout of contract {} (HTTP {})", contract.id(), status);
            }
        }
    }

    private Claims claims(String token) {
        // Asks the provider for a parser on every call instead of holding one instance.
        return jwtParser.get().parseSignedClaims(token).getPayload();
    }

    private int post(String path, String body) {
        try {
            // resolve treats the path as relative: if the base path ends in a slash, the path is
            // appended to it; without the slash, the base's last segment is replaced. The response
            // body is discarded and only the status code is returned.
            return httpClient.send(HttpRequest.newBuilder(licenseServerUrl.resolve(path))
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (IOException e) {
            LOG.warn("Unable to reach the license server at {}: {}", licenseServerUrl, e.getMessage());
            // 503 stands in for an unreachable server, so callers treat it like any other refusal.
            return 503;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see the interruption
            // after this returns.
            Thread.currentThread().interrupt();
            return 503;
        }
    }

    private static DateTime dateTime(Date date) {
        // Keeps null as null, so absent claims pass through parseToken unchanged.
        return date == null ? null : new DateTime(date, DateTimeZone.UTC);
    }

    private static ZonedDateTime zonedDateTime(DateTime dateTime) {
        // Keeps null as null, so a token without an expiration date gives a contract with no end
        // date.
        return dateTime == null ? null : ZonedDateTime.ofInstant(dateTime.toDate().toInstant(), ZoneOffset.UTC);
    }
}
