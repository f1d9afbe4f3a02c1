// Host stand-in: a server version.
package org.graylog2.plugin;

public record Version(int major, int minor, int patch) {
    public static Version from(int major, int minor, int patch) {
        return new Version(major, minor, patch);
    }
}
