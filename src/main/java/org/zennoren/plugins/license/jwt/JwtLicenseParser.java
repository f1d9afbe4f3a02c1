/*
 * Turns a signed license token into a License. A parser from the injected provider verifies the
 * token and reads its claims. The claims become a drawdown license when they carry a
 * "feature_entitlements" list, and a daily-usage license otherwise. Missing date claims stay null
 * and missing numeric claims become 0.
 */
package org.zennoren.plugins.license.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtParser;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseDailyUsage;
import org.zennoren.plugins.license.api.LicenseDrawdown;
import org.zennoren.plugins.license.mongo.LicenseDto;

/**
 * Verifies a license token and reads its claims: a token with feature entitlements is a drawdown
 * license, any other a daily-usage license. A token that fails verification throws JwtException.
 */
public class JwtLicenseParser {
    /**
     * A provider rather than a parser, so each parse asks for a parser built at that moment.
     */
    private final Provider<JwtParser> jwtParser;

    @Inject
    public JwtLicenseParser(Provider<JwtParser> jwtParser) {
        this.jwtParser = jwtParser;
    }

    public License parse(LicenseDto licenseDto) {
        return parse(licenseDto.license());
    }

    public License parse(String token) {
        final Claims claims = jwtParser.get().parseSignedClaims(token).getPayload();
        // Several audience values are joined with commas, so {"a","b"} becomes "a,b". A token with
        // no audience claim gives null.
        final String audience = claims.getAudience() == null ? null : String.join(",", claims.getAudience());
        final List<?> entitlements = claims.get("feature_entitlements", List.class);
        if (entitlements != null) {
            // Each entitlement is cast to a map, and its "name" goes through String.valueOf, so a
            // missing name becomes the text "null".
            return new LicenseDrawdown(claims.getId(), claims.getIssuer(), claims.getSubject(), audience,
                    dateTime(claims.getIssuedAt()), dateTime(claims.getExpiration()), dateTime(claims.getNotBefore()),
                    entitlements.stream().map(e -> new LicenseDrawdown.FeatureEntitlement(String.valueOf(((Map<?, ?>) e).get("name")))).toList());
        }
        // The four counts default to 0 through number(). A fractional value is cut by intValue or
        // longValue, so 3.7 becomes 3.
        return new LicenseDailyUsage(claims.getId(), claims.getIssuer(), claims.getSubject(), audience,
                dateTime(claims.getIssuedAt()), dateTime(claims.getExpiration()), dateTime(claims.getNotBefore()),
                number(claims, "version").intValue(), number(claims, "traffic_limit").longValue(),
                number(claims, "traffic_provisioned").longValue(), number(claims, "allowed_traffic_violations").intValue());
    }

    private static DateTime dateTime(Date date) {
        return date == null ? null : new DateTime(date, DateTimeZone.UTC);
    }

    /**
     * Returns the claim as a Number, or 0 when it is absent, so each caller can pick intValue or
     * longValue.
     */
    private static Number number(Claims claims, String name) {
        final Number value = claims.get(name, Number.class);
        return value == null ? 0 : value;
    }
}
