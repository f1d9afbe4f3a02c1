package org.zennoren.plugins.archive.segment.checksum;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Locale;

/**
 * A segment file's checksum: the hash of its bytes on disk, in hex as the usual tools print it,
 * and how it was made.
 */
public record Checksum(@JsonProperty(FIELD_TYPE) Type type, @JsonProperty(FIELD_VALUE) String value) {
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_VALUE = "value";

    public enum Type {
        CRC32(Hashing.crc32()),
        SHA256(Hashing.sha256());

        private final HashFunction hashFunction;

        Type(HashFunction hashFunction) {
            this.hashFunction = hashFunction;
        }

        public HashFunction hashFunction() {
            return hashFunction;
        }

        /**
         * The hash in hex: a CRC32 as its number (Guava keeps its bytes in little-endian order),
         * others byte by byte.
         */
        public String hex(HashCode hash) {
            return this == CRC32 ? String.format(Locale.ROOT, "%08x", hash.asInt()) : hash.toString();
        }
    }

    public static Checksum of(String value, Type type) {
        return new Checksum(type, value);
    }
}
