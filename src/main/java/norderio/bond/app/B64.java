/*
 * Converts bytes to Base64 text and back. encode uses the standard alphabet with '=' padding, and
 * encodeUrl uses the URL-safe alphabet without padding; both go through one private encoder that
 * handles full 3-byte groups, then a 1- or 2-byte tail. decode looks symbols up in DECODE, which
 * the static block fills once. It counts valid symbols first to size the result exactly, then runs
 * a second pass that accumulates bits into bytes.
 */
package norderio.bond.app;

import java.util.Arrays;

final class B64 {
    private static final char[] STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private static final char[] URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    /**
     * Maps an ASCII code to its 6-bit value, with -1 for characters outside the standard alphabet;
     * 128 entries cover every char that passes the c < 128 guard.
     */
    private static final byte[] DECODE = new byte[128];

    static {
        Arrays.fill(DECODE, (byte) -1);
        for (int i = 0; i < 64; i++) {
            DECODE[STANDARD[i]] = (byte) i;
        }
    }

    private B64() {}

    static String encode(byte[] input) {
        return encode(input, 0, input.length, false, true);
    }

    static String encode(byte[] input, int offset, int length) {
        return encode(input, offset, length, false, true);
    }

    static String encodeUrl(byte[] input) {
        return encode(input, 0, input.length, true, false);
    }

    private static String encode(byte[] input, int offset, int length, boolean urlSafe, boolean pad) {
        char[] alphabet = urlSafe ? URL_SAFE : STANDARD;
        int groups = length / 3;
        int rem = length - groups * 3;
        // Output size is four chars per full group plus the tail: four chars when padded,
        // otherwise rem + 1. For example, 5 bytes give one group and rem 2, so 8 chars padded or 7
        // unpadded.
        int outLength = groups * 4 + (rem == 0 ? 0 : pad ? 4 : rem + 1);
        char[] out = new char[outLength];
        int o = 0;
        for (int g = 0; g < groups; g++) {
            // Packs three bytes into 24 bits; masking with 0xff stops negative bytes from
            // sign-extending into the higher bits.
            int bits = (input[offset] & 0xff) << 16 | (input[offset + 1] & 0xff) << 8 | (input[offset + 2] & 0xff);
            offset += 3;
            out[o] = alphabet[bits >>> 18];
            out[o + 1] = alphabet[(bits >>> 12) & 63];
            out[o + 2] = alphabet[(bits >>> 6) & 63];
            out[o + 3] = alphabet[bits & 63];
            o += 4;
        }
        if (rem == 1) {
            int bits = (input[offset] & 0xff) << 16;
            out[o] = alphabet[bits >>> 18];
            out[o + 1] = alphabet[(bits >>> 12) & 63];
            if (pad) {
                out[o + 2] = '=';
                out[o + 3] = '=';
                o += 4;
            } else {
                o += 2;
            }
        } else if (rem == 2) {
            int bits = (input[offset] & 0xff) << 16 | (input[offset + 1] & 0xff) << 8;
            out[o] = alphabet[bits >>> 18];
            out[o + 1] = alphabet[(bits >>> 12) & 63];
            out[o + 2] = alphabet[(bits >>> 6) & 63];
            if (pad) {
                out[o + 3] = '=';
                o += 4;
            } else {
                o += 3;
            }
        }
        return new String(out, 0, o);
    }

    static byte[] decode(CharSequence text) {
        int length = text.length();
        int end = length;
        int count = 0;
        // The first pass stops at the first '=' and counts only alphabet symbols, so whitespace
        // and stray characters do not change the size.
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '=') {
                end = i;
                break;
            }
            if (c < 128 && DECODE[c] >= 0) {
                count++;
            }
        }
        // From the first '=' onward only padding or non-alphabet characters may appear; any symbol
        // there is rejected.
        for (int i = end; i < length; i++) {
            char c = text.charAt(i);
            if (c != '=' && c < 128 && DECODE[c] >= 0) {
                throw new IllegalArgumentException("Base64 data after padding");
            }
        }
        // One leftover symbol holds 6 bits, too few for a byte, so rem 1 is rejected. rem 2 yields
        // one byte and rem 3 yields two, so 7 symbols give 3 + 2 = 5 bytes.
        int rem = count % 4;
        if (rem == 1) {
            throw new IllegalArgumentException("Invalid Base64 length");
        }
        int out = (count / 4) * 3 + (rem == 0 ? 0 : rem - 1);
        byte[] result = new byte[out];
        int o = 0;
        int bits = 0;
        int nbits = 0;
        for (int i = 0; i < end; i++) {
            char c = text.charAt(i);
            byte d = (c < 128) ? DECODE[c] : -1;
            if (d < 0) {
                continue; // characters outside the alphabet are skipped
            }
            // Each symbol adds 6 bits to the accumulator. Once 8 or more are held, the top 8
            // become a byte and are masked off, so fewer than 8 bits carry over.
            bits = (bits << 6) | d;
            nbits += 6;
            if (nbits >= 8) {
                nbits -= 8;
                result[o++] = (byte) (bits >> nbits);
                bits &= (1 << nbits) - 1;
            }
        }
        return result;
    }
}
