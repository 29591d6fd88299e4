/*
 * Scans the device's external audio library on a background thread and passes the tracks that meet
 * the user's filters to MusicPlayerHelper. execute submits load to a single-thread executor; load
 * runs loadFiles and then cancel, which shuts that executor down, so each instance serves one
 * scan. Per-folder visibility is kept as a JSON map in SharedHelper, read before the scan and
 * written back afterwards with any new folders added. The static isFinished flag and listener are
 * shared by all instances.
 */
package vortex.music.player.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import vortex.music.player.db.tables.Sound;
import vortex.music.player.mediaplayer.MusicPlayerHelper;
import vortex.music.player.sharedpreferences.SharedHelper;

public class MusicSearch {
    private final Context context;
    private final Runnable longRunningTask;
    private Future longRunningTaskFuture;
    private final ExecutorService threadPoolExecutor;
    /**
     * Static, so it reflects the latest scan by any instance; it is false from execute until
     * cancel runs.
     */
    private static boolean isFinished = false;
    private static OnSearchListener listener;

    public static boolean isFinished() {
        return isFinished;
    }

    public static void setListener(OnSearchListener listener) {
        MusicSearch.listener = listener;
    }

    public MusicSearch(final Context context) {
        this.context = context;
        threadPoolExecutor = Executors.newSingleThreadExecutor();
        longRunningTask = new Runnable() {
            @Override
            public void run() {
                load();
            }
        };
    }

    /**
     * Runs at the end of load, so it also marks a normal finish; once the executor is shut down, a
     * later execute on this instance is rejected.
     */
    public void cancel() {
        if (longRunningTaskFuture != null) {
            longRunningTaskFuture.cancel(true);
        }
        threadPoolExecutor.shutdown();
        isFinished = true;
    }

    public void execute() {
        isFinished = false;
        longRunningTaskFuture = threadPoolExecutor.submit(longRunningTask);
    }

    protected void load() {
        loadFiles();
        cancel();
    }

    public void loadFiles() {
        // Preferences are read below through getSharedPreferences, so they are initialised here
        // first if needed.
        if(SharedHelper.getSharedPreferences()==null) {
            SharedHelper.initSharedPreferences(context);
        }
        final List<Sound> soundFiles = new ArrayList<Sound>();
        final String[] TRACK_PROJ = { MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION };
        final Uri listUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final Cursor cursor = context.getContentResolver().query(listUri, TRACK_PROJ, null, null, null);

        JSONObject folderJson=null;
        try {
            // If the stored folder map is not valid JSON, folderJson stays null: no track is added
            // and the map is not written back.
            folderJson = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            final int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                do {
                    try {
                        final String artist = cursor.getString(cursor.getColumnIndex(TRACK_PROJ[0]));
                        final String title = cursor.getString(cursor.getColumnIndex(TRACK_PROJ[1]));
                        final String album = cursor.getString(cursor.getColumnIndex(TRACK_PROJ[2]));
                        final File file = new File(cursor.getString(cursor.getColumnIndex(TRACK_PROJ[3])));
                        String checkArtist = artist;
                        String checkTitle = title;

                        if (file.exists()) {
                            // MediaStore gives milliseconds, and dividing by 1000 truncates to
                            // whole seconds, e.g. 215999 becomes 215.
                            final int duration = Integer.parseInt(cursor.getString(cursor.getColumnIndex(TRACK_PROJ[4]))) / 1000;
                            // A value made only of spaces counts as empty; a null value throws,
                            // and the catch below skips that row.
                            if (TextUtils.isEmpty(artist.replaceAll(" ", ""))) {
                                checkArtist = "Unknown artist";
                            }
                            if (TextUtils.isEmpty(title.replaceAll(" ", ""))) {
                                // Falls back to the file name with ".mp3" removed, e.g. song.mp3
                                // gives song.
                                checkTitle = file.getName().replace(".mp3", "");
                            }
                            final String checkAlbum = TextUtils.isEmpty(album.replaceAll(" ", "")) ? "Unknown album" : album;

                            // folders not seen before are shown by default
                            if (folderJson != null && folderJson.isNull(file.getParentFile().getName())) {
                                // The key is only the parent directory's name, so two directories
                                // with the same name share one flag.
                                folderJson.put(file.getParentFile().getName(), true);
                            }

                            // A track is kept only if its folder flag is true and its length in
                            // seconds is at least the saved minimum song duration.
                            if (folderJson != null && ((boolean) folderJson.get(file.getParentFile().getName())) && duration >= SharedHelper.getSharedPreferences().getSongDuration()) {
                                Sound mp3 = new Sound(checkArtist, checkTitle, checkAlbum, duration, file.getPath());
                                soundFiles.add(mp3);
                            }
                        }
                    } catch (Exception ex) {
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Saved so that folders first seen in this scan keep their default flag next time.
        if(folderJson!=null) {
            SharedHelper.getSharedPreferences().setShowFolders(folderJson.toString());
        }
        // The list is handed over even when empty; the listener runs on the calling thread, which
        // is the executor's worker when started through execute.
        MusicPlayerHelper.setSoundFiles(soundFiles);
        if(listener!=null)
            listener.onSuccess();
    }

    public static interface OnSearchListener {
        public void onSuccess();
    }
}
