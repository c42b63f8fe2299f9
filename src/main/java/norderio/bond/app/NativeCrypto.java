/*
 * Seals and opens byte arrays with AES/GCM so that each result is a 12-byte IV followed by the
 * ciphertext and a 128-bit tag, with the caller's label bound in as UTF-8 associated data.
 * Encryption lets the provider choose a fresh IV and first tries to write the body into one buffer
 * directly after the IV. If the provider throws ShortBufferException, the whole operation is
 * repeated with a new cipher and the result is copied behind the IV. Decryption takes the IV back
 * from the first 12 bytes and reports truncated input or a failed tag as
 * Vault.CorruptDataException.
 */
package norderio.bond.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM envelope: 12-byte IV followed by ciphertext and tag. */
final class NativeCrypto {
    /**
     * decrypt always treats exactly this many leading bytes as the IV, so both encrypt paths
     * reject a provider IV of any other length instead of writing an envelope that could not be
     * opened.
     */
    static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private NativeCrypto() {}

    static byte[] encrypt(SecretKey key, String aad, byte[] plaintext) throws Exception {
        return encrypt(key, aad, plaintext, 0, plaintext.length);
    }

    static byte[] encrypt(SecretKey key, String aad, byte[] padded, int offset, int plaintextLength)
            throws Exception {
        try {
            return encryptIntoEnvelope(key, aad, padded, offset, plaintextLength);
        } catch (ShortBufferException providerCannotStream) {
            // Fall back when the provider cannot write into the prepared buffer.
            return encryptThenCopy(key, aad, padded, offset, plaintextLength);
        }
    }

    private static byte[] encryptIntoEnvelope(
            SecretKey key, String aad, byte[] padded, int offset, int plaintextLength)
            throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = c.getIV();
        if (iv == null || iv.length != IV_BYTES) {
            throw new GeneralSecurityException("Provider returned an invalid GCM IV");
        }
        c.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        // For GCM encryption this is the plaintext length plus the 16-byte tag. For example, 100
        // plaintext bytes give a 116-byte body, so out is 128 bytes long.
        int bodyBytes = c.getOutputSize(plaintextLength);
        byte[] out = new byte[iv.length + bodyBytes];
        System.arraycopy(iv, 0, out, 0, iv.length);
        int written = c.doFinal(
                padded, offset, plaintextLength, out, iv.length);
        // Trims the array only when the provider wrote fewer bytes than getOutputSize reported.
        // Otherwise the buffer is returned as is, with no extra copy.
        return written == bodyBytes ? out : Arrays.copyOf(out, iv.length + written);
    }

    private static byte[] encryptThenCopy(
            SecretKey key, String aad, byte[] padded, int offset, int plaintextLength)
            throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // A new cipher is initialized here, so the fallback gets its own provider-chosen IV and
        // does not reuse the one from the failed attempt.
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = c.getIV();
        if (iv == null || iv.length != IV_BYTES) {
            throw new GeneralSecurityException("Provider returned an invalid GCM IV");
        }
        c.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] body = c.doFinal(padded, offset, plaintextLength);
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    static byte[] decrypt(SecretKey key, String aad, byte[] enc) throws Exception {
        // The smallest valid envelope is 12 IV bytes plus a 16-byte tag, which is 28 bytes. An
        // empty plaintext seals to exactly that size.
        if (enc == null || enc.length < IV_BYTES + TAG_BITS / 8)
            throw new Vault.CorruptDataException("Encrypted data is truncated");
        byte[] iv = Arrays.copyOfRange(enc, 0, IV_BYTES);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        c.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        try {
            return c.doFinal(enc, IV_BYTES, enc.length - IV_BYTES);
        } catch (AEADBadTagException e) {
            throw new Vault.CorruptDataException("Encrypted data failed authentication", e);
        }
    }
}
