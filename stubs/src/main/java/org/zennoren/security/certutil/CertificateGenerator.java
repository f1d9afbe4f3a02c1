// Host stand-in: makes an RSA key and a self-signed certificate for it with BouncyCastle.
package org.zennoren.security.certutil;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class CertificateGenerator {
    private CertificateGenerator() {
    }

    public static KeyPair generate(CertRequest request) throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final java.security.KeyPair keys = generator.generateKeyPair();
        final X500Name name = new X500Name("CN=" + request.commonName());
        final Instant now = Instant.now();
        final var builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()), Date.from(now),
                Date.from(now.plus(request.validity())), name, keys.getPublic());
        final var certificate = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        return new KeyPair(keys.getPrivate(), certificate);
    }
}
