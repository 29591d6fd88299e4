// Stand-in for the device's media store (authority "media"), part of the host, not of the app.
// A query on the audio table lists the .mp3 files under one folder (sub-folders included), read
// afresh on each query, with their tags read by jaudiotagger. Rows the app inserts (set as
// ringtone) are kept in memory.
package host.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION };
    // Held here so that the level set on it is not lost when the logger is collected.
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");
    private static volatile File folder = new File(System.getProperty("music.dir", "src/test/resources/music"));

    private final List<ContentValues> inserted = new ArrayList<>();
    private long nextId = 1;

    static {
        TAGGER_LOG.setLevel(Level.WARNING);
    }

    public static void setFolder(File dir) {
        folder = dir;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String last = uri.getLastPathSegment();
        if (last != null && TextUtils.isDigitsOnly(last)) {
            return insertedRow(ContentUris.parseId(uri), projection);
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        List<File> files = new ArrayList<>();
        collect(folder, files);
        long id = 0;
        for (File file : files) {
            String artist = "", title = "", album = "";
            long duration = 0;
            try {
                AudioFile audio = AudioFileIO.read(file);
                Tag tag = audio.getTag();
                if (tag != null) {
                    artist = tag.getFirst(FieldKey.ARTIST);
                    title = tag.getFirst(FieldKey.TITLE);
                    album = tag.getFirst(FieldKey.ALBUM);
                }
                duration = audio.getAudioHeader().getTrackLength() * 1000L;
            } catch (Exception e) {
                // An unreadable file is listed with empty tags and no duration.
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.Audio.Media._ID: row[i] = ++id; break;
                    case MediaStore.Audio.Media.ARTIST: row[i] = artist; break;
                    case MediaStore.Audio.Media.TITLE: row[i] = title; break;
                    case MediaStore.Audio.Media.ALBUM: row[i] = album; break;
                    case MediaStore.Audio.Media.DATA: row[i] = file.getAbsolutePath(); break;
                    case MediaStore.Audio.Media.DURATION: row[i] = duration; break;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /** Adds the .mp3 files under dir, its sub-folders included, sorted by path. */
    private static void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, out);
            } else if (file.getName().toLowerCase().endsWith(".mp3")) {
                out.add(file);
            }
        }
    }

    private synchronized Cursor insertedRow(long id, String[] projection) {
        for (ContentValues values : inserted) {
            if (values.getAsLong(MediaStore.Audio.Media._ID) == id) {
                String[] columns = projection != null ? projection : values.keySet().toArray(new String[0]);
                MatrixCursor cursor = new MatrixCursor(columns);
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = values.get(columns[i]);
                }
                cursor.addRow(row);
                return cursor;
            }
        }
        return new MatrixCursor(projection != null ? projection : COLUMNS);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put(MediaStore.Audio.Media._ID, id);
        inserted.add(row);
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** Removes the inserted rows whose DATA equals the first selection argument (all without one). */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (Iterator<ContentValues> it = inserted.iterator(); it.hasNext(); ) {
            String data = it.next().getAsString(MediaStore.Audio.Media.DATA);
            if (selectionArgs == null || selectionArgs[0].equals(data)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** The MIME type of an inserted row (RingtoneManager checks it), else null. */
    @Override
    public String getType(Uri uri) {
        try (Cursor row = query(uri, new String[] { MediaStore.Audio.Media.MIME_TYPE }, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }
}
