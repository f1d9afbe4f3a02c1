// Host stand-in: encrypts and decrypts secrets with AES-GCM under a key made from the password_secret setting.
package org.graylog2.security.encryption;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Singleton
public class EncryptedValueService {
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    @Inject
    public EncryptedValueService(@Named("password_secret") String passwordSecret) {
        try {
            this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(passwordSecret.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The encrypted secret; no secret gives an unset value. */
    public EncryptedValue encrypt(String plainValue) {
        if (plainValue == null) {
            return EncryptedValue.createUnset();
        }
        final byte[] nonce = new byte[NONCE_BYTES];
        random.nextBytes(nonce);
        final byte[] cipherText = run(Cipher.ENCRYPT_MODE, nonce, plainValue.getBytes(StandardCharsets.UTF_8));
        final Base64.Encoder base64 = Base64.getEncoder();
        return new EncryptedValue(base64.encodeToString(cipherText), base64.encodeToString(nonce), false, false);
    }

    /** The plain secret, or null for an unset value. */
    public String decrypt(EncryptedValue encryptedValue) {
        if (encryptedValue == null || !encryptedValue.isSet()) {
            return null;
        }
        final Base64.Decoder base64 = Base64.getDecoder();
        return new String(run(Cipher.DECRYPT_MODE, base64.decode(encryptedValue.nonce()), base64.decode(encryptedValue.value())),
                StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] nonce, byte[] input) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, nonce));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " the value", e);
        }
    }
}
