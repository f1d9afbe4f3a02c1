// Host stand-in: the host scheduler's cron helper: checks a Quartz cron expression.
package org.zennoren.scheduler.schedule;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

public final class CronUtils {
    private static final CronParser PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    private CronUtils() {
    }

    public static void validateExpression(String expression) {
        if (expression == null || expression.isBlank()) {
            throw new IllegalArgumentException("Cron expression must not be empty.");
        }
        try {
            PARSER.parse(expression).validate();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid cron expression [" + expression + "]: " + e.getMessage(), e);
        }
    }
}
