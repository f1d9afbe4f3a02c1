/*
 * An immutable value holding the three forwarder settings. Each property is @Nullable, so build()
 * accepts a builder where any of them was never set, and the value then holds null.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * The settings a forwarder reads from the server.
 */
@AutoValue
public abstract class ForwarderConfigurationDto {
    @Nullable
    public abstract String serverHostname();

    @Nullable
    public abstract Boolean grpcEnableTls();

    @Nullable
    public abstract Boolean forwarderServiceAutostart();

    public static Builder builder() {
        // AutoValue generates this builder class from the abstract Builder below.
        return new AutoValue_ForwarderConfigurationDto.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder serverHostname(String serverHostname);

        public abstract Builder grpcEnableTls(Boolean grpcEnableTls);

        public abstract Builder forwarderServiceAutostart(Boolean forwarderServiceAutostart);

        public abstract ForwarderConfigurationDto build();
    }
}
