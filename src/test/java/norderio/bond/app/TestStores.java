/*
 * Supplies the vault, file and clock seams that OutboxStore takes, so that it runs in plain JVM
 * tests. MemoryVault keeps one AES-256 key per namespace in a map and hands the cipher work to
 * NativeCrypto, PlainFiles writes and atomically renames through java.nio without syncing
 * anything, and Clock returns a time the test sets.
 */
package norderio.bond.app;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** The stores' seams for tests off the device: keys in memory, files through java.nio. */
final class TestStores {
    private TestStores() {}

    static final class MemoryVault implements Vault {
        final Map<String, SecretKey> keys = new HashMap<>();

        @Override public byte[] seal(String namespace, String aad, byte[] plain, int offset, int length) throws Exception {
            SecretKey key = keys.get(namespace);
            // A key is made only on the first seal in a namespace, so open before any seal throws
            // KeyMissingException instead of creating a key.
            if (key == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                keys.put(namespace, key = generator.generateKey());
            }
            return NativeCrypto.encrypt(key, aad, plain, offset, length);
        }

        @Override public byte[] open(String namespace, String aad, byte[] envelope) throws Exception {
            SecretKey key = keys.get(namespace);
            if (key == null) throw new KeyMissingException("no key");
            return NativeCrypto.decrypt(key, aad, envelope);
        }

        @Override public boolean hasKey(String namespace) { return keys.containsKey(namespace); }

        @Override public boolean deleteKey(String namespace) { return keys.remove(namespace) != null; }
    }

    static final class PlainFiles implements FileOps {
        @Override public void writeDurable(File target, byte[]... chunks) throws IOException {
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                for (byte[] chunk : chunks) out.write(chunk);
            }
        }

        @Override public void renameDurable(File from, File to) throws IOException {
            // ATOMIC_MOVE makes the rename all or nothing; where the file system cannot move
            // atomically, Files.move throws instead of copying.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }

        @Override public void mkdirs(File dir) { dir.mkdirs(); }

        /**
         * Directory sync does nothing here, so these tests never check durability across a crash.
         */
        @Override public void syncDir(File dir) {}

        /**
         * A file that is already gone counts as deleted.
         */
        @Override public boolean delete(File file) { return file.delete() || !file.exists(); }
    }

    /** A clock the test moves. */
    static final class Clock implements OutboxStore.Clock {
        long now = 1_800_000_000_000L;
        @Override public long now() { return now; }
    }
}
