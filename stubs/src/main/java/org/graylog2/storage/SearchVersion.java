// Host stand-in: the version of the search cluster the host talks to.
package org.graylog2.storage;

public record SearchVersion(String distribution, String version) {
}
