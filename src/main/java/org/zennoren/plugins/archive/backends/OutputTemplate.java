package org.zennoren.plugins.archive.backends;

import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * An output path template of one archive job. Its "${name}" variables are the job's creation time in
 * UTC (year, month, day, hour, minute, second, two digits each but the year) and the job id
 * (job_id). A template naming any other variable, or with an unclosed "${", is invalid.
 */
public class OutputTemplate {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)}");

    public interface Factory {
        OutputTemplate create(String jobId, DateTime createdAt);
    }

    private final Map<String, String> variables;

    @Inject
    public OutputTemplate(@Assisted String jobId, @Assisted DateTime createdAt) {
        final DateTime time = createdAt.withZone(DateTimeZone.UTC);
        this.variables = ImmutableMap.<String, String>builder()
                .put("year", String.valueOf(time.getYear()))
                .put("month", twoDigits(time.getMonthOfYear()))
                .put("day", twoDigits(time.getDayOfMonth()))
                .put("hour", twoDigits(time.getHourOfDay()))
                .put("minute", twoDigits(time.getMinuteOfHour()))
                .put("second", twoDigits(time.getSecondOfMinute()))
                .put("job_id", jobId)
                .build();
    }

    public boolean isValid(@Nullable String template) {
        if (template == null) {
            return false;
        }
        final Matcher matcher = VARIABLE.matcher(template);
        final StringBuilder rest = new StringBuilder();
        while (matcher.find()) {
            if (!variables.containsKey(matcher.group(1))) {
                return false;
            }
            matcher.appendReplacement(rest, "");
        }
        matcher.appendTail(rest);
        return !rest.toString().contains("${");
    }

    /**
     * The template with each variable replaced by its value.
     */
    public String format(String template) {
        final Matcher matcher = VARIABLE.matcher(template);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final String value = variables.get(matcher.group(1));
            if (value == null) {
                throw new IllegalArgumentException("Unknown template variable: " + matcher.group());
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String twoDigits(int value) {
        return String.format(Locale.ROOT, "%02d", value);
    }
}
