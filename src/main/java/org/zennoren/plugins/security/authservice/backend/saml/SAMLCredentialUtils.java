/*
 * Converts between PEM text and Java key and certificate objects, and summarizes certificates.
 * encodeAsPkcs8Pem writes the DER encoding as 64-column Base64 between BEGIN and END lines, and
 * the two decode methods reverse that. getCertInfo decodes each PEM through decodeCertificate and
 * reports its fields keyed by fingerprint. Failures from the JCA calls surface as exceptions to
 * the caller.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * PEM encoding of keys and certificates, and what certificates say.
 */
public final class SAMLCredentialUtils {
    private SAMLCredentialUtils() {
    }

    /** A private key as PKCS#8 "PRIVATE KEY" PEM, a certificate as "CERTIFICATE" PEM. */
    public static String encodeAsPkcs8Pem(Object keyOrCertificate) throws Exception {
        final String type;
        final byte[] der;
        if (keyOrCertificate instanceof PrivateKey key) {
            type = "PRIVATE KEY";
            der = key.getEncoded();
        } else if (keyOrCertificate instanceof Certificate certificate) {
            type = "CERTIFICATE";
            der = certificate.getEncoded();
        } else {
            throw new IllegalArgumentException("Neither a private key nor a certificate: " + keyOrCertificate);
        }
        // The MIME encoder breaks the Base64 into lines of 64 characters joined by "\n": 1200 DER
        // bytes give 1600 characters, which makes 25 lines. The result ends with a newline after
        // the END line.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    public static X509Certificate decodeCertificate(String pem) throws Exception {
        // Accepts either full PEM or a bare Base64 body, which it wraps in CERTIFICATE armor. Any
        // text containing "-----BEGIN" is passed on unchanged. The cast holds because the factory
        // is the X.509 one.
        final String body = pem.contains("-----BEGIN") ? pem : "-----BEGIN CERTIFICATE-----\n" + pem + "\n-----END CERTIFICATE-----";
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(body.getBytes(StandardCharsets.US_ASCII)));
    }

    public static PrivateKey decodePrivateKey(String pem) throws Exception {
        // Strips every armor line of the form dashes, uppercase words, dashes, then all
        // whitespace. The remaining Base64 must decode to a PKCS#8 RSA key; anything else makes
        // generatePrivate throw.
        final String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /** Each certificate's information, by its SHA-256 fingerprint. */
    public static Map<String, SAMLCertInfo> getCertInfo(List<String> certificates) throws Exception {
        // A LinkedHashMap keeps the order of the input. The same certificate given twice yields
        // one entry, because both produce the same fingerprint key.
        final Map<String, SAMLCertInfo> infos = new LinkedHashMap<>();
        for (String pem : certificates) {
            final X509Certificate certificate = decodeCertificate(pem);
            // The key is the lowercase hex of SHA-256 over the DER encoding, which is 64
            // characters long. The serial number is lowercase hex with no prefix, so serial 255
            // becomes "ff". One PEM that cannot be decoded aborts the whole call.
            infos.put(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())),
                    new SAMLCertInfo(certificate.getSubjectX500Principal().getName(), certificate.getIssuerX500Principal().getName(),
                            certificate.getSerialNumber().toString(16), certificate.getNotBefore().toInstant(),
                            certificate.getNotAfter().toInstant()));
        }
        return infos;
    }
}
