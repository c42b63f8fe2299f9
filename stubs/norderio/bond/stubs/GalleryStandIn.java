/*
 * Keeps rows in a TreeMap keyed by a counter, so query lists them in insert order. Each row's
 * bytes sit in a cache-dir file named by its id, created empty on insert and removed on delete.
 */
package norderio.bond.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device's MediaStore (authority "media"), which Robolectric lacks: gallery rows
 * kept in memory, their bytes in real files. Supports what a gallery export needs: insert,
 * openFile, update (IS_PENDING), delete and query.
 */
public final class GalleryStandIn extends ContentProvider {
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    private File file(long id) {
        File dir = new File(getContext().getCacheDir(), "gallery");
        dir.mkdirs();
        return new File(dir, Long.toString(id));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        try {
            if (!file(id).createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!rows.containsKey(id)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        long id = ContentUris.parseId(uri);
        if (rows.remove(id) == null) return 0;
        file(id).delete();
        return 1;
    }

    /** Every item: id, display name, relative path, pending flag and size in bytes. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Projection, selection and sort order are ignored, unlike MediaStore, which applies them.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.IS_PENDING, MediaStore.Images.Media.SIZE});
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            ContentValues v = row.getValue();
            Integer pending = v.getAsInteger(MediaStore.Images.Media.IS_PENDING);
            cursor.addRow(new Object[]{row.getKey(), v.getAsString(MediaStore.Images.Media.DISPLAY_NAME),
                    v.getAsString(MediaStore.Images.Media.RELATIVE_PATH), pending == null ? 0 : pending,
                    file(row.getKey()).length()});
        }
        return cursor;
    }
}
