/*
 * Stores a sealed metadata envelope and a sealed payload envelope in one file behind a 12-byte
 * header: four magic bytes, then both envelope lengths as big-endian unsigned 32-bit values. write
 * seals both parts through the Vault under one domain but separate AAD strings, then passes the
 * header and the envelopes, in that order, to FileOps. readMeta and readPayload check the header
 * through require, seek to their envelope and open it. isContainer runs the same check but answers
 * false instead of throwing.
 */
package norderio.bond.app;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class Blob {
    static final int HEADER = 12;
    private static final byte[] MAGIC = {'J', 'K', 'B', '2'};
    private static final int MIN_ENVELOPE = 28;

    private Blob() {}

    static boolean isContainer(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            return readHeader(raf) != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static Header readHeader(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        if (length < HEADER) {
            return null;
        }
        byte[] h = new byte[HEADER];
        raf.seek(0);
        raf.readFully(h);
        for (int i = 0; i < MAGIC.length; i++) {
            if (h[i] != MAGIC[i]) {
                return null;
            }
        }
        long metaLen = readU32(h, 4), payLen = readU32(h, 8);
        // The header is accepted only if each envelope is at least MIN_ENVELOPE bytes and the
        // header plus both lengths equals the file size exactly, so truncated or extended files
        // fail.
        if (metaLen < MIN_ENVELOPE || payLen < MIN_ENVELOPE || HEADER + metaLen + payLen != length) {
            return null;
        }
        return new Header((int) metaLen, (int) payLen);
    }

    static void write(FileOps ops, Vault vault, File target, String domain,
                      String metaAad, String payloadAad,
                      byte[] meta, byte[] payload, int offset, int length) throws Exception {
        byte[] metaEnv = vault.seal(domain, metaAad, meta, 0, meta.length);
        byte[] payEnv = vault.seal(domain, payloadAad, payload, offset, length);
        byte[] header = new byte[HEADER];
        System.arraycopy(MAGIC, 0, header, 0, MAGIC.length);
        putU32(header, 4, metaEnv.length);
        putU32(header, 8, payEnv.length);
        ops.writeDurable(target, header, metaEnv, payEnv);
    }

    static byte[] readMeta(Vault vault, File file, String domain, String metaAad) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            Header header = require(raf);
            byte[] envelope = new byte[header.metaLength];
            raf.seek(HEADER);
            raf.readFully(envelope);
            return vault.open(domain, metaAad, envelope);
        } catch (EOFException truncated) {
            throw new Vault.CorruptDataException("Container ended early", truncated);
        }
    }

    static byte[] readPayload(Vault vault, File file, String domain, String payloadAad) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            Header header = require(raf);
            byte[] envelope = new byte[header.payloadLength];
            // The payload follows the header and the metadata envelope; the long cast keeps the
            // offset arithmetic in long.
            raf.seek(HEADER + (long) header.metaLength);
            raf.readFully(envelope);
            return vault.open(domain, payloadAad, envelope);
        } catch (EOFException truncated) {
            throw new Vault.CorruptDataException("Container ended early", truncated);
        }
    }

    private static Header require(RandomAccessFile raf) throws IOException {
        Header header = readHeader(raf);
        if (header == null) {
            throw new Vault.CorruptDataException("Not a valid encrypted container");
        }
        return header;
    }

    private static long readU32(byte[] b, int o) {
        // Reads four bytes big-endian. The first byte is widened to long before its 24-bit shift,
        // so lengths of 2^31 and above stay positive.
        return ((long) (b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    private static void putU32(byte[] b, int o, int v) {
        // Writes v big-endian, most significant byte first, the layout readU32 expects.
        b[o] = (byte) (v >>> 24);
        b[o + 1] = (byte) (v >>> 16);
        b[o + 2] = (byte) (v >>> 8);
        b[o + 3] = (byte) v;
    }

    private static final class Header {
        final int metaLength;
        final int payloadLength;

        Header(int metaLength, int payloadLength) {
            this.metaLength = metaLength;
            this.payloadLength = payloadLength;
        }
    }
}
