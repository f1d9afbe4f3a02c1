// Host stand-in: a private key with its certificate.
package org.zennoren.security.certutil;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public record KeyPair(PrivateKey privateKey, X509Certificate certificate) {
}
