/*
 * Backs Robolectric's android.system.Os with java.nio: open hands out a fresh FileDescriptor keyed
 * to a FileChannel in OPEN, and fsync, lseek and close look that channel up, so close must come
 * last or the entry stays.
 */
package norderio.bond.stubs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's file-system calls in android.system.Os, which Robolectric lacks (its
 * chmod and rename do nothing and it cannot open a directory). Does the real work with java.nio;
 * replaces Robolectric's own ShadowOs, so it also keeps that one's sysconf and lseek.
 */
@Implements(Os.class)
public class OsStandIn {
    /** Descriptors this stand-in opened, with the channel that holds each. */
    private static final Map<FileDescriptor, FileChannel> OPEN = new ConcurrentHashMap<>();

    @Implementation
    protected static void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
        for (int bit = 0; bit < 9; bit++) {
            if ((mode & (0400 >> bit)) != 0) permissions.add(bits[bit]);
        }
        try {
            Files.setPosixFilePermissions(Path.of(path), permissions);
        } catch (IOException e) {
            throw errno("chmod", e);
        }
    }

    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw errno("rename", e);
        }
    }

    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        List<OpenOption> options = new ArrayList<>();
        int access = flags & OsConstants.O_ACCMODE;
        if (access != OsConstants.O_WRONLY) options.add(StandardOpenOption.READ);
        if (access != OsConstants.O_RDONLY) options.add(StandardOpenOption.WRITE);
        if ((flags & OsConstants.O_CREAT) != 0) options.add(StandardOpenOption.CREATE);
        if ((flags & OsConstants.O_TRUNC) != 0) options.add(StandardOpenOption.TRUNCATE_EXISTING);
        if ((flags & OsConstants.O_APPEND) != 0) options.add(StandardOpenOption.APPEND);
        try {
            FileChannel channel = FileChannel.open(Path.of(path), options.toArray(new OpenOption[0]));
            // Unlike a device descriptor, this one is not open at the OS level (valid() is false)
            // and works only with the calls in this class.
            FileDescriptor fd = new FileDescriptor();
            OPEN.put(fd, channel);
            return fd;
        } catch (IOException e) {
            throw errno("open", e);
        }
    }

    @Implementation
    protected static void fsync(FileDescriptor fd) throws ErrnoException {
        try {
            FileChannel channel = OPEN.get(fd);
            if (channel != null) channel.force(true);
            else fd.sync();
        } catch (IOException e) {
            throw errno("fsync", e);
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws ErrnoException {
        FileChannel channel = OPEN.remove(fd);
        try {
            if (channel != null) channel.close();
            else if (fd.valid()) new FileInputStream(fd).close();
        } catch (IOException e) {
            throw errno("close", e);
        }
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        FileChannel channel = OPEN.get(fd);
        if (channel == null) channel = new FileInputStream(fd).getChannel();
        try {
            long base = whence == OsConstants.SEEK_SET ? 0
                    : whence == OsConstants.SEEK_CUR ? channel.position() : channel.size();
            channel.position(base + offset);
            return base + offset;
        } catch (IOException e) {
            throw errno("lseek", e);
        }
    }

    /** As Robolectric's: no configuration value is known here. */
    @Implementation
    protected static long sysconf(int name) {
        return -1;
    }

    private static ErrnoException errno(String call, IOException e) {
        // Only ENOENT and EACCES are told apart; every other failure is reported as EIO.
        int code = e instanceof NoSuchFileException ? OsConstants.ENOENT
                : e instanceof AccessDeniedException ? OsConstants.EACCES : OsConstants.EIO;
        return new ErrnoException(call, code, e);
    }
}
