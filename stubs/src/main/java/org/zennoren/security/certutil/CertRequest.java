// Host stand-in: what a certificate is to say: its common name and how long it is valid.
package org.zennoren.security.certutil;

import java.time.Duration;

public record CertRequest(String commonName, Duration validity) {
    public static CertRequest selfSigned(String commonName) {
        return new CertRequest(commonName, Duration.ofDays(365));
    }

    public CertRequest validity(Duration newValidity) {
        return new CertRequest(commonName, newValidity);
    }
}
