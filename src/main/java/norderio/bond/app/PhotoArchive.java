/*
 * Stores one encrypted photo per account and photo id, keeping the JPEG and its JSON metadata as
 * two separately sealed parts of a Blob container file. Each photo has its own vault namespace,
 * and each part's AAD adds a |m or |p suffix to it, so the two parts are sealed under different
 * labels. All file access runs under the lock shared with the other stores. Reading also accepts
 * an older file format in which the image, as base64, and the metadata sit together in one sealed
 * JSON object.
 */
package norderio.bond.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Encrypted JPEG photos with JSON metadata, one file per account and photo id. */
class PhotoArchive {
    private final File root;
    private final Vault vault;
    private final FileOps files;
    private final Object lock;

    PhotoArchive(File root, Vault vault, FileOps files, Object sharedLock) {
        this.root = root;
        this.vault = vault;
        this.files = files;
        this.lock = sharedLock;
    }

    static final class Photo {
        final byte[] jpeg;
        final JSONObject metadata;
        Photo(byte[] jpeg, JSONObject metadata) {
            this.jpeg = jpeg;
            this.metadata = metadata;
        }
    }

    static String namespace(String account, String photoId) {
        return account + ":photo:" + photoId;
    }

    File file(String account, String photoId) {
        // Both the account and the photo id pass through StoreNames.fileKey before they form the
        // file name.
        return new File(root, StoreNames.fileKey(account) + ".photo."
                + StoreNames.fileKey(photoId));
    }

    boolean exists(String account, String photoId) {
        synchronized (lock) { return file(account, photoId).exists(); }
    }

    void put(String account, String photoId, byte[] jpeg, JSONObject md)
            throws Exception {
        String ns = namespace(account, photoId);
        // The metadata is serialized before the lock is taken, so the locked section covers only
        // the write itself.
        byte[] metadata = md.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (lock) {
            Blob.write(files, vault, file(account, photoId), ns, ns + "|m",
                    ns + "|p", metadata, jpeg, 0, jpeg.length);
        }
    }

    Photo get(String account, String photoId) throws Exception {
        String ns = namespace(account, photoId);
        synchronized (lock) {
            File f = file(account, photoId);
            if (!f.exists()) return null;
            // Blob.isContainer separates current files from the older single-envelope format, so
            // both can be read.
            if (Blob.isContainer(f)) {
                byte[] metadata = Blob.readMeta(vault, f, ns, ns + "|m");
                byte[] jpeg = Blob.readPayload(vault, f, ns, ns + "|p");
                return new Photo(jpeg, new JSONObject(
                        new String(metadata, StandardCharsets.UTF_8)));
            }
            // Older single-envelope format: JSON with base64 image and metadata.
            byte[] plain = vault.open(ns, ns, OutboxStore.readAll(f));
            JSONObject legacy = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // The older format used the bare namespace as its AAD, with no part suffix. A missing
            // image or metadata field throws a JSONException instead of returning a partial photo.
            byte[] jpeg = B64.decode(legacy.getString("image"));
            return new Photo(jpeg, legacy.getJSONObject("metadata"));
        }
    }

    boolean delete(String account, String photoId) throws Exception {
        synchronized (lock) {
            File f = file(account, photoId);
            boolean existed = f.exists();
            // files.delete treats a file that is already gone as success, so this throws only when
            // the file is still present.
            if (existed && !files.delete(f))
                throw new IOException("Could not delete the encrypted photo");
            // A temporary file left by an interrupted write may also hold sealed photo data, so it
            // is removed too. The result of this delete is ignored.
            files.delete(new File(f.getParentFile(), f.getName() + ".tmp"));
            // The key is deleted even when no file existed, which makes any leftover ciphertext
            // for this photo unreadable. The method returns true if either the file or the key was
            // removed.
            boolean keyDeleted = vault.deleteKey(namespace(account, photoId));
            return existed || keyDeleted;
        }
    }
}
