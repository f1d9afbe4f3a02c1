// Host stand-in: a secret kept encrypted (AES-GCM, by EncryptedValueService); in an update it may instead ask to
// keep or to delete the stored secret.
package org.graylog2.security.encryption;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record EncryptedValue(@JsonProperty("value") String value,
                             @JsonProperty("nonce") String nonce,
                             @JsonProperty("keep_value") boolean isKeepValue,
                             @JsonProperty("delete_value") boolean isDeleteValue) {
    public static EncryptedValue createUnset() {
        return new EncryptedValue(null, null, false, false);
    }

    @JsonIgnore
    public boolean isSet() {
        return value != null && nonce != null;
    }
}
