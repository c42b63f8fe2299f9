/*
 * Hashes values with SHA-256 for use in native store names. `fileKey` turns a string into "jaga_"
 * plus `B64.encodeUrl` of its digest, so the same value always yields the same key. `sha256Hex`
 * returns the lowercase hex digest of a byte range.
 */
package norderio.bond.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Naming and hashing helpers for native stores. */
final class StoreNames {
    static final String PREFIX = "jaga_";

    private StoreNames() {}

    /**
     * The value is hashed as UTF-8, and a null value throws `NullPointerException`.
     */
    static String fileKey(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            return PREFIX + B64.encodeUrl(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required", e);
        }
    }

    static String sha256Hex(byte[] data, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data, offset, length);
            byte[] hash = digest.digest();
            char[] hex = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                // Each byte becomes two lowercase hex digits; `& 0x0F` removes the sign bits left
                // by `>>`. Example: byte 0xAB (-85) gives 'a' then 'b'.
                hex[i * 2] = Character.forDigit((hash[i] >> 4) & 0x0F, 16);
                hex[i * 2 + 1] = Character.forDigit(hash[i] & 0x0F, 16);
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required", e);
        }
    }

    static String sha256Hex(byte[] data) {
        // Digests the whole array.
        return sha256Hex(data, 0, data.length);
    }
}
