/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric only
 * fakes in a form that refuses an app's own "_data". The start and the tests register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media"). It keeps rows of images,
 * video and audio (_id, _data, datetaken) in an in-memory SQLite database, queries them with the
 * caller's selection, arguments and order, inserts, deletes, and gives
 * thumbnails: an image's own file, or for a video a frame that Debian's ffmpeg extracts.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        for (String table : new String[] {"images", "video", "audio"}) {
            database.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, datetaken INTEGER)");
        }
        return true;
    }

    /** content://media/external/{images,video,audio}/media[/id]: the table is the second segment. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String where(Uri uri, String selection) {
        return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return isItem(uri)
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()})
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.Images.Media.DATE_TAKEN)) {
            // As the media scanner does, a file's date is its own.
            row.put(MediaStore.Images.Media.DATE_TAKEN, new File(row.getAsString(MediaStore.MediaColumns.DATA)).lastModified());
        }
        return ContentUris.withAppendedId(uri, database.insert(table(uri), null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private File file(Uri uri) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No media row for " + uri);
            }
            return new File(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    /** Thumbnails (MediaStore's getThumbnail asks for "image/*"): the image, or a video's frame. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        File image = table(uri).equals("video") ? frame(file(uri)) : file(uri);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private File frame(File video) throws FileNotFoundException {
        try {
            File frame = File.createTempFile("frame", ".jpg", getContext().getCacheDir());
            new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", video.getPath(), "-frames:v", "1",
                    frame.getPath()).inheritIO().start().waitFor();
            return frame;
        } catch (IOException | InterruptedException e) {
            throw new FileNotFoundException("No frame from " + video + ": " + e);
        }
    }
}
