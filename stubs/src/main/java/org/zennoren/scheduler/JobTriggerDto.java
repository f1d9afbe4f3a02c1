// Host stand-in: a stored scheduler trigger: which job definition runs when, with its state, lock and data.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * @param triggeredAt    when a runner last locked it
 * @param timesTriggered how often a runner locked it
 * @param isCancelled    set by a cancel; a running job reads it through its context
 */
public record JobTriggerDto(@Id @ObjectId @Nullable String id,
                            @JsonProperty("job_definition_type") String jobDefinitionType,
                            @JsonProperty("job_definition_id") String jobDefinitionId,
                            @JsonProperty("next_time") DateTime nextTime,
                            @JsonProperty("triggered_at") Optional<DateTime> triggeredAt,
                            @JsonProperty("status") JobTriggerStatus status,
                            @JsonProperty("lock") Lock lock,
                            @JsonProperty("schedule") JobSchedule schedule,
                            @JsonProperty("data") Optional<JobTriggerData> data,
                            @JsonProperty("times_triggered") long timesTriggered,
                            @JsonProperty("is_cancelled") boolean isCancelled) {

    /** The runner holding the trigger and the progress its job reported, 0 to 100. */
    public record Lock(@JsonProperty("owner") @Nullable String owner,
                       @JsonProperty("last_lock_time") @Nullable DateTime lastLockTime,
                       @JsonProperty("progress") int progress) {
        public static final Lock EMPTY = new Lock(null, null, 0);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        final Builder builder = new Builder();
        builder.id = id;
        builder.jobDefinitionType = jobDefinitionType;
        builder.jobDefinitionId = jobDefinitionId;
        builder.nextTime = nextTime;
        builder.triggeredAt = triggeredAt;
        builder.status = status;
        builder.lock = lock;
        builder.schedule = schedule;
        builder.data = data;
        builder.timesTriggered = timesTriggered;
        builder.isCancelled = isCancelled;
        return builder;
    }

    /** A new trigger is RUNNABLE, unlocked, and due now unless given a next time. */
    public static class Builder {
        private String id;
        private String jobDefinitionType;
        private String jobDefinitionId;
        private DateTime nextTime;
        private Optional<DateTime> triggeredAt = Optional.empty();
        private JobTriggerStatus status = JobTriggerStatus.RUNNABLE;
        private Lock lock = Lock.EMPTY;
        private JobSchedule schedule;
        private Optional<JobTriggerData> data = Optional.empty();
        private long timesTriggered;
        private boolean isCancelled;

        public Builder id(@Nullable String id) {
            this.id = id;
            return this;
        }

        public Builder jobDefinitionType(String jobDefinitionType) {
            this.jobDefinitionType = jobDefinitionType;
            return this;
        }

        public Builder jobDefinitionId(String jobDefinitionId) {
            this.jobDefinitionId = jobDefinitionId;
            return this;
        }

        public Builder nextTime(DateTime nextTime) {
            this.nextTime = nextTime;
            return this;
        }

        public Builder status(JobTriggerStatus status) {
            this.status = status;
            return this;
        }

        public Builder schedule(JobSchedule schedule) {
            this.schedule = schedule;
            return this;
        }

        public Builder data(@Nullable JobTriggerData data) {
            this.data = Optional.ofNullable(data);
            return this;
        }

        public JobTriggerDto build() {
            return new JobTriggerDto(id, jobDefinitionType, jobDefinitionId,
                    nextTime != null ? nextTime : DateTime.now(DateTimeZone.UTC), triggeredAt, status, lock,
                    schedule, data, timesTriggered, isCancelled);
        }
    }
}
