package norderio.bond.app;

import java.io.IOException;

/** Field/payload protection boundary. */
interface Vault {
    /** Seals the whole of {@code plaintext}. */
    default byte[] seal(String namespace, String aad, byte[] plaintext) throws Exception {
        // Passes the full range, so a null plaintext throws NullPointerException here before any
        // sealing.
        return seal(namespace, aad, plaintext, 0, plaintext.length);
    }

    /** Seals only {@code plaintext[offset, offset+length)}. */
    byte[] seal(String namespace, String aad, byte[] plaintext, int offset, int length) throws Exception;

    byte[] open(String namespace, String aad, byte[] envelope) throws Exception;

    boolean hasKey(String namespace) throws Exception;

    /** Destroys one sealing key. */
    boolean deleteKey(String namespace) throws Exception;

    /** The sealing key is absent. */
    final class KeyMissingException extends IOException { KeyMissingException(String message) { super(message); } }

    /** Sealed data could not be opened. */
    final class CorruptDataException extends IOException {
        CorruptDataException(String message) { super(message); }
        /**
         * Keeps the underlying failure as the cause; both exceptions extend IOException, so
         * IOException handlers also catch them.
         */
        CorruptDataException(String message, Throwable cause) { super(message, cause); }
    }
}
