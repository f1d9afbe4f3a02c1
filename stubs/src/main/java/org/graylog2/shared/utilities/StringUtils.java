// Host stand-in: string helpers.
package org.graylog2.shared.utilities;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    public static String f(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }

    /** The value, unless it is null or blank. */
    public static String requireNonBlank(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("The value must not be blank");
        }
        return value;
    }

    /** The value, unless it is null or blank; else an IllegalArgumentException with the message. */
    public static String requireNonBlank(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /** Each value split at its commas, trimmed, blanks left out. */
    public static List<String> splitByComma(Collection<String> values) {
        return values.stream().flatMap(value -> Arrays.stream(value.split(","))).map(String::trim).filter(v -> !v.isEmpty()).toList();
    }
}
