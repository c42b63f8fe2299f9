/*
 * Declares the file operations the container code needs; Blob.write passes its header and
 * envelopes, in order, as writeDurable's chunks.
 */
package norderio.bond.app;

import java.io.File;
import java.io.IOException;

interface FileOps {
    void writeDurable(File target, byte[]... chunks) throws IOException;

    void renameDurable(File from, File to) throws IOException;

    void mkdirs(File dir) throws IOException;

    void syncDir(File dir) throws IOException;

    boolean delete(File file);
}
