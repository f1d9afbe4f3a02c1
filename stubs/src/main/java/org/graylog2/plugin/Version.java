// Host stand-in: a server version.
package org.graylog2.plugin;

public record Version(int major, int minor, int patch) {
    /** The version of this server. */
    public static final Version CURRENT_CLASSPATH = from(6, 0, 1);

    public static Version from(int major, int minor, int patch) {
        return new Version(major, minor, patch);
    }

    public com.github.zafarkhaja.semver.Version getVersion() {
        return com.github.zafarkhaja.semver.Version.forIntegers(major, minor, patch);
    }
}
