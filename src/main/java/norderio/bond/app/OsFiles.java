/*
 * Implements FileOps with POSIX calls so that encrypted files survive crashes: new contents go to
 * a sibling .tmp file that is written, fsynced and then renamed over the target, and each
 * directory whose entries change is fsynced afterwards. Directories get owner-only 0700
 * permissions, and temporary files get 0600 before any bytes are written. ErrnoException is
 * rethrown as IOException.
 */
package norderio.bond.app;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/** Durability boundary for encrypted files and their directories. */
final class OsFiles implements FileOps {
    @Override public void mkdirs(File dir) throws IOException {
        if (dir.isDirectory()) return;
        // mkdirs returns false if another thread created the directory in the meantime, so
        // isDirectory is checked again before failing.
        if (!dir.mkdirs() && !dir.isDirectory())
            throw new IOException("Could not create directory");
        try {
            // A chmod failure is ignored, and the directory is used with whatever mode it
            // received.
            Os.chmod(dir.getAbsolutePath(), 0700);
        } catch (ErrnoException ignored) {}
        // Syncing the parent makes the new directory entry durable. Only the immediate parent is
        // synced, even when mkdirs created several levels.
        syncDir(dir.getParentFile());
    }

    @Override public void writeDurable(File target, byte[]... parts) throws IOException {
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try {
            if (tmp.exists() && !tmp.delete())
                throw new IOException("Could not clean stale encrypted-write temporary file");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                Os.chmod(tmp.getAbsolutePath(), 0600);
                for (byte[] part : parts) out.write(part);
                // The data is fsynced before the rename so that, after a crash, the target name
                // never points at a file whose bytes were not written.
                out.getFD().sync();
            }
            // rename replaces the target atomically, so readers see either the complete old file
            // or the complete new one.
            Os.rename(tmp.getAbsolutePath(), target.getAbsolutePath());
            syncDir(target.getParentFile());
        } catch (ErrnoException e) {
            if (tmp.exists()) tmp.delete();
            throw new IOException("Encrypted write failed: " + e.getMessage(), e);
        } catch (IOException | RuntimeException e) {
            // The temporary file is removed on any failure, so a later write starts clean and no
            // partial ciphertext is left behind.
            if (tmp.exists()) tmp.delete();
            throw e;
        }
    }

    @Override public void renameDurable(File from, File to) throws IOException {
        try {
            Os.rename(from.getAbsolutePath(), to.getAbsolutePath());
        } catch (ErrnoException e) {
            throw new IOException("Rename failed: " + e.getMessage(), e);
        }
        syncDir(to.getParentFile());
        // When both names are in one directory, the single sync above already covers both the
        // removal and the addition.
        if (!from.getParentFile().equals(to.getParentFile()))
            syncDir(from.getParentFile());
    }

    /**
     * A file that is already missing counts as deleted, so deleting the same file twice still
     * returns true.
     */
    @Override public boolean delete(File f) { return f.delete() || !f.exists(); }

    @Override public void syncDir(File d) throws IOException {
        try {
            FileDescriptor fd = Os.open(d.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            try { Os.fsync(fd); } finally { Os.close(fd); }
        } catch (ErrnoException e) {
            throw new IOException("Directory sync failed: " + e.getMessage(), e);
        }
    }
}
