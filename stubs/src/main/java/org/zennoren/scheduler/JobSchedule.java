// Host stand-in: when a scheduler trigger runs again, stored with the trigger under its type name.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Optional;

import org.joda.time.DateTime;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;
import org.zennoren.scheduler.schedule.OnceJobSchedule;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = OnceJobSchedule.class, name = OnceJobSchedule.TYPE_NAME),
        @JsonSubTypes.Type(value = IntervalJobSchedule.class, name = IntervalJobSchedule.TYPE_NAME)
})
public interface JobSchedule {
    /** The next run after a run that ended at {@code now}, or none. */
    Optional<DateTime> nextTime(DateTime now);
}
