// Host stand-in: a scheduler schedule that runs its trigger again a fixed interval after each run.
package org.zennoren.scheduler.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.zennoren.scheduler.JobSchedule;

public record IntervalJobSchedule(@JsonProperty("interval") long interval,
                                  @JsonProperty("unit") TimeUnit unit) implements JobSchedule {
    public static final String TYPE_NAME = "interval";

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Optional<DateTime> nextTime(DateTime now) {
        return Optional.of(now.plus(unit.toMillis(interval)));
    }

    public static class Builder {
        private long interval;
        private TimeUnit unit;

        public Builder interval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder unit(TimeUnit unit) {
            this.unit = unit;
            return this;
        }

        public IntervalJobSchedule build() {
            return new IntervalJobSchedule(interval, unit);
        }
    }
}
