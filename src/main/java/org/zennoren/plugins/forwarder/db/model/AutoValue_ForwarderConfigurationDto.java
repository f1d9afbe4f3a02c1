/*
 * Holds an immutable forwarder configuration of three nullable values: a server hostname and two
 * Boolean flags. The nested Builder collects values through chained setters, and build() passes
 * them to the private constructor, which is the only way to create an instance. The getters
 * serialize under snake_case JSON names. equals, hashCode and toString each work field by field,
 * so instances with equal values behave alike in sets and as map keys.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_ForwarderConfigurationDto extends ForwarderConfigurationDto {

    /**
     * Every field may be null, and a value never set on the builder arrives here as null rather
     * than as a default.
     */
    @Nullable
    private final String serverHostname;
    @Nullable
    private final Boolean grpcEnableTls;
    @Nullable
    private final Boolean forwarderServiceAutostart;

    /**
     * Private, so instances come only from Builder.build(); no argument is checked or defaulted.
     */
    private AutoValue_ForwarderConfigurationDto(
            @Nullable String serverHostname,
            @Nullable Boolean grpcEnableTls,
            @Nullable Boolean forwarderServiceAutostart) {
        this.serverHostname = serverHostname;
        this.grpcEnableTls = grpcEnableTls;
        this.forwarderServiceAutostart = forwarderServiceAutostart;
    }

    @JsonProperty("server_hostname")
    @Override
    @Nullable
    public String serverHostname() {
        return serverHostname;
    }

    @JsonProperty("grpc_enable_tls")
    @Override
    @Nullable
    public Boolean grpcEnableTls() {
        return grpcEnableTls;
    }

    @JsonProperty("forwarder_service_autostart")
    @Override
    @Nullable
    public Boolean forwarderServiceAutostart() {
        return forwarderServiceAutostart;
    }

    @Override
    public String toString() {
        return "ForwarderConfigurationDto{"
                + "serverHostname=" + serverHostname + ", "
                + "grpcEnableTls=" + grpcEnableTls + ", "
                + "forwarderServiceAutostart=" + forwarderServiceAutostart
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any ForwarderConfigurationDto, not only this class, and reads the other side
        // through its accessors, so values are compared whatever the concrete subclass is.
        if (o instanceof ForwarderConfigurationDto) {
            ForwarderConfigurationDto that = (ForwarderConfigurationDto) o;
            // A field matches when both sides are null or when equals() holds; null on this side
            // against a non-null value on that side makes the result false.
            return (this.serverHostname == null ? that.serverHostname() == null : this.serverHostname.equals(that.serverHostname()))
                    && (this.grpcEnableTls == null ? that.grpcEnableTls() == null : this.grpcEnableTls.equals(that.grpcEnableTls()))
                    && (this.forwarderServiceAutostart == null ? that.forwarderServiceAutostart() == null : this.forwarderServiceAutostart.equals(that.forwarderServiceAutostart()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 1000003 and XORs in one field's hash, with null counting as 0.
        // With all three fields null, the result is 1000003 multiplied by itself three times,
        // wrapped by int overflow.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (serverHostname == null) ? 0 : serverHostname.hashCode();
        h$ *= 1000003;
        h$ ^= (grpcEnableTls == null) ? 0 : grpcEnableTls.hashCode();
        h$ *= 1000003;
        h$ ^= (forwarderServiceAutostart == null) ? 0 : forwarderServiceAutostart.hashCode();
        return h$;
    }

    /**
     * Each setter overwrites its field and returns the builder for chaining. build() can be called
     * again and takes a snapshot of the current values each time.
     */
    static final class Builder extends ForwarderConfigurationDto.Builder {
        private String serverHostname;
        private Boolean grpcEnableTls;
        private Boolean forwarderServiceAutostart;

        @Override
        public ForwarderConfigurationDto.Builder serverHostname(String serverHostname) {
            this.serverHostname = serverHostname;
            return this;
        }

        @Override
        public ForwarderConfigurationDto.Builder grpcEnableTls(Boolean grpcEnableTls) {
            this.grpcEnableTls = grpcEnableTls;
            return this;
        }

        @Override
        public ForwarderConfigurationDto.Builder forwarderServiceAutostart(Boolean forwarderServiceAutostart) {
            this.forwarderServiceAutostart = forwarderServiceAutostart;
            return this;
        }

        @Override
        public ForwarderConfigurationDto build() {
            return new AutoValue_ForwarderConfigurationDto(
                    this.serverHostname,
                    this.grpcEnableTls,
                    this.forwarderServiceAutostart);
        }
    }

}
