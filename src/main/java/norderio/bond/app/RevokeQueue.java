/*
 * Keeps each pending logout request as its own vault-sealed file under `root`, holding the cookie,
 * CSRF token, creation time and expiry. The file name is a hashed account prefix plus a random id.
 * `add` writes an entry, `ids` lists them, `read` opens one and purges it if it cannot be
 * decrypted, and `delete` removes both the file and its vault key. `add`, `read` and `delete` hold
 * the shared lock; `ids` does not, so a listed id may be gone when read and yield null.
 */
package norderio.bond.app;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** Encrypted journal of pending logout requests. */
final class RevokeQueue {
    /**
     * 31 days, i.e. 2,678,400,000 ms.
     */
    static final long MAX_AGE_MS = 31L * 24 * 60 * 60 * 1000;

    private final File root;
    private final Vault vault;
    private final FileOps files;
    private final OutboxStore.Clock clock;
    private final Object lock;

    RevokeQueue(File root, Vault vault, FileOps files, OutboxStore.Clock clock, Object lock) {
        this.root = root;
        this.vault = vault;
        this.files = files;
        this.clock = clock;
        this.lock = lock;
    }

    /**
     * The account id is hashed so it does not appear in file names; the suffix after this prefix
     * is the revoke id that `ids` returns.
     */
    private String prefix(String accountId) {
        return StoreNames.fileKey(accountId) + ".revoke.";
    }

    /**
     * Passed as both leading arguments of `seal` and `open`, so `read` and `delete` must rebuild
     * exactly this string.
     */
    private static String name(String accountId, String revokeId) {
        return accountId + ":revoke:" + revokeId;
    }

    private File file(String accountId, String revokeId) {
        return new File(root, prefix(accountId) + revokeId);
    }

    String add(String accountId, String sid, String csrf, long expiresAtMs) throws Exception {
        // 32 hex characters without dashes.
        String revokeId = UUID.randomUUID().toString().replace("-", "");
        // A null CSRF token is stored as an empty string, which the worker treats as "send no
        // token".
        byte[] plain = new JSONObject().put("cookie", sid).put("csrf", csrf == null ? "" : csrf)
                .put("createdMs", clock.now()).put("expiresAtMs", expiresAtMs)
                .toString().getBytes(StandardCharsets.UTF_8);
        synchronized (lock) {
            files.writeDurable(file(accountId, revokeId), vault.seal(name(accountId, revokeId),
                    name(accountId, revokeId), plain));
            return revokeId;
        }
    }

    List<String> ids(String accountId) {
        List<String> result = new ArrayList<>();
        String[] names = root.list();
        if (names == null) return result;
        String pre = prefix(accountId);
        // Names ending in ".tmp" are skipped; each remaining match contributes its text after the
        // prefix.
        for (String n : names) if (n.startsWith(pre) && !n.endsWith(".tmp")) result.add(n.substring(pre.length()));
        return result;
    }

    static final class Entry {
        final String cookie;
        final String csrf;
        final long createdMs;
        final long expiresAtMs;
        Entry(String cookie, String csrf, long createdMs, long expiresAtMs) {
            this.cookie = cookie;
            this.csrf = csrf;
            this.createdMs = createdMs;
            this.expiresAtMs = expiresAtMs;
        }
    }

    Entry read(String accountId, String revokeId) throws Exception {
        synchronized (lock) {
            File f = file(accountId, revokeId);
            if (!f.exists()) return null;
            try {
                byte[] plain = vault.open(name(accountId, revokeId), name(accountId, revokeId),
                        OutboxStore.readAll(f));
                JSONObject o = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                return new Entry(o.getString("cookie"), o.optString("csrf", ""),
                        o.optLong("createdMs"), o.optLong("expiresAtMs"));
            } catch (Vault.KeyMissingException | Vault.CorruptDataException ignored) {
                delete(accountId, revokeId);
                return null;
            }
        }
    }

    boolean expired(Entry entry) {
        long now = clock.now();
        // `expiresAtMs` 0 means no explicit expiry, but the 31-day age limit still applies.
        // Example: an entry created 32 days ago is expired whatever its expiry.
        return (entry.expiresAtMs > 0 && entry.expiresAtMs <= now)
                || now - entry.createdMs > MAX_AGE_MS;
    }

    void delete(String accountId, String revokeId) throws Exception {
        synchronized (lock) {
            files.delete(file(accountId, revokeId));
            vault.deleteKey(name(accountId, revokeId));
        }
    }

    static boolean shouldRetry(int status) {
        // Redirects are not treated as a successful logout.
        return status == 408 || status == 425 || status == 429 || status >= 500 || (status >= 300 && status < 400);
    }
}
