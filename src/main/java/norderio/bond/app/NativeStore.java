/*
 * Holds process-wide storage state: outbox, photo and revoke stores that are created on first use
 * and all share one lock, one Keystore-backed vault and one file layer, plus the active account
 * and a generation counter kept in private shared preferences. Session JSON is sealed per account
 * with an AES key held in the Android Keystore under an alias from StoreNames.fileKey, and it is
 * written through the same durable file layer. Setting or clearing the active account increments
 * the generation, so a later read of generation returns a different value after each change. Keys
 * are created only when writing, never when reading, so a missing key shows up as
 * KeyMissingException instead of being silently replaced.
 */
package norderio.bond.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.work.WorkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/** Android Keystore-backed storage for sessions, outbox, photos and revokes. */
final class NativeStore {
    /**
     * The three stores receive this same object, so their work and the synchronized methods here
     * never run at the same time.
     */
    static final Object LOCK = new Object();
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final Vault VAULT = new KeystoreVault();
    private static final FileOps FILES = new OsFiles();
    private static final OutboxStore.Clock CLOCK = new OutboxStore.Clock() {
        @Override public long now() { return System.currentTimeMillis(); }
    };
    private static OutboxStore outbox;
    private static PhotoArchive photos;
    private static RevokeQueue revokes;

    private NativeStore() {}

    static OutboxStore outbox(Context c) {
        synchronized (LOCK) {
            if (outbox == null) {
                // Only the first call's context is used. Later calls return the cached instance
                // whatever context they pass.
                outbox = new OutboxStore(c.getApplicationContext().getNoBackupFilesDir(),
                        VAULT, FILES, CLOCK, LOCK);
            }
            return outbox;
        }
    }

    static PhotoArchive photos(Context c) {
        synchronized (LOCK) {
            if (photos == null) {
                photos = new PhotoArchive(c.getApplicationContext().getNoBackupFilesDir(),
                        VAULT, FILES, LOCK);
            }
            return photos;
        }
    }

    static RevokeQueue revokes(Context c) {
        synchronized (LOCK) {
            if (revokes == null) {
                revokes = new RevokeQueue(c.getApplicationContext().getNoBackupFilesDir(),
                        VAULT, FILES, CLOCK, LOCK);
            }
            return revokes;
        }
    }

    static String activeAccount(Context c) {
        return c.getSharedPreferences("native_state", Context.MODE_PRIVATE)
                .getString("active", null);
    }

    static void setActive(Context c, String account) {
        synchronized (LOCK) {
            // The generation is read and incremented while LOCK is held, so two concurrent changes
            // cannot write the same number. commit is synchronous, so the values are stored before
            // this method returns.
            c.getSharedPreferences("native_state", Context.MODE_PRIVATE).edit()
                    .putString("active", account)
                    .putLong("generation", generation(c) + 1)
                    .commit();
        }
    }

    static long generation(Context c) {
        return c.getSharedPreferences("native_state", Context.MODE_PRIVATE)
                .getLong("generation", 0);
    }

    static void lock(Context c) {
        synchronized (LOCK) {
            String active = activeAccount(c);
            if (active != null) {
                // A failure while finding or deleting the session file is ignored, so the account
                // is still cleared and upload work is still cancelled.
                try { delete(c, sessionFile(c, active)); } catch (Exception ignored) {}
            }
            c.getSharedPreferences("native_state", Context.MODE_PRIVATE).edit()
                    .remove("active")
                    .putLong("generation", generation(c) + 1)
                    .commit();
            // Cancels only upload work.
            WorkManager.getInstance(c).cancelAllWorkByTag(UploadScheduler.TAG);
        }
    }

    static void saveSession(Context c, String account, JSONObject session) throws Exception {
        synchronized (LOCK) {
            // The label account + ":session" is both the AAD and, through fileKey, the source of
            // the key alias. A session file placed under another account's name is therefore
            // checked with that account's key and label, and it fails to open.
            write(c, sessionFile(c, account), account + ":session", session.toString());
        }
    }

    static JSONObject session(Context c, String account) throws Exception {
        synchronized (LOCK) {
            File file = sessionFile(c, account);
            // Returns null only when no session was ever saved. If the file exists but its key is
            // gone, read throws KeyMissingException instead.
            if (!file.exists()) return null;
            return new JSONObject(read(c, file, account + ":session"));
        }
    }

    static String fileKey(String account) throws Exception {
        return StoreNames.fileKey(account);
    }

    static String safeWorkId(String account) {
        return StoreNames.fileKey(account);
    }

    private static File sessionFile(Context c, String account) throws Exception {
        return new File(c.getNoBackupFilesDir(), fileKey(account) + ".session");
    }

    private static File delete(Context c, File f) {
        f.delete();
        return f;
    }

    private static SecretKey key(String alias, boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // The Android Keystore has to be loaded before any alias lookup, and passing null loads it
        // without a password.
        ks.load(null);
        if (ks.containsAlias(alias))
            return ((KeyStore.SecretKeyEntry) ks.getEntry(alias, null)).getSecretKey();
        // Reads pass create=false, so a lost key is reported and the existing ciphertext is left
        // in place instead of a new key being generated over it.
        if (!create) throw new Vault.KeyMissingException(
                "Encryption key is unavailable; stored data was preserved");
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // Randomized encryption is required, so the Keystore rejects IVs supplied by the caller,
        // which is why NativeCrypto always lets the provider choose the IV.
        kg.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return kg.generateKey();
    }

    private static void write(Context c, File destination, String label, String text)
            throws Exception {
        byte[] sealed = NativeCrypto.encrypt(key(fileKey(label), true), label,
                text.getBytes(StandardCharsets.UTF_8));
        FILES.writeDurable(destination, sealed);
    }

    private static String read(Context c, File source, String label) throws Exception {
        byte[] sealed = OutboxStore.readAll(source);
        byte[] plain = NativeCrypto.decrypt(key(fileKey(label), false), label, sealed);
        return new String(plain, StandardCharsets.UTF_8);
    }

    static final class KeystoreVault implements Vault {
        /**
         * The key alias comes from the namespace while the AAD is passed separately, so one key
         * can seal several records that differ only by AAD, as PhotoArchive does with its |m and
         * |p labels.
         */
        @Override public byte[] seal(String namespace, String aad, byte[] plaintext,
                                     int offset, int length) throws Exception {
            return NativeCrypto.encrypt(key(StoreNames.fileKey(namespace), true),
                    aad, plaintext, offset, length);
        }

        @Override public byte[] open(String namespace, String aad, byte[] sealed)
                throws Exception {
            return NativeCrypto.decrypt(key(StoreNames.fileKey(namespace), false), aad, sealed);
        }

        /**
         * Returns true only when a key was actually removed, and false when none existed.
         */
        @Override public boolean deleteKey(String namespace) throws Exception {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            String alias = StoreNames.fileKey(namespace);
            if (!ks.containsAlias(alias)) return false;
            ks.deleteEntry(alias);
            return true;
        }

        @Override public boolean hasKey(String namespace) throws Exception {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            return ks.containsAlias(StoreNames.fileKey(namespace));
        }
    }
}
