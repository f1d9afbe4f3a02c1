package org.zennoren.plugins.license.api;

import org.joda.time.DateTime;

/**
 * A verified license token. Daily-usage and drawdown licenses are its two kinds.
 */
public interface License {
    String id();

    String issuer();

    String subject();

    String audience();

    DateTime issueDate();

    DateTime expirationDate();

    DateTime notBeforeDate();

    boolean isDailyLicense();

    /** Daily-usage and drawdown are the two kinds. */
    default boolean isDrawDownLicense() {
        return !isDailyLicense();
    }

    default boolean isExpired() {
        return expirationDate() != null && expirationDate().isBeforeNow();
    }
}
