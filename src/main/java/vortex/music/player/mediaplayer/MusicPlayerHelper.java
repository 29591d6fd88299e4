/*
 * Keeps the app's song list in one static field shared by all callers. Tag edits are applied both
 * to that list and to the database rows for the same url.
 */
package vortex.music.player.mediaplayer;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import vortex.music.player.db.factory.HelperFactory;
import vortex.music.player.db.tables.Sound;

public class MusicPlayerHelper {
    private static List<Sound> files;

    public static List<Sound> getSoundFiles() {
        // Before a list is set, each call returns a new empty list, so changes made to it are not
        // kept.
        return files == null ? new ArrayList<Sound>() : files;
    }

    public static void setSoundFiles(List<Sound> soundsList) {
        files = soundsList;
    }

    public static void soundUpdate(String url, String album, String title, String artist) {
        if (files != null) {
            try {
                for (int i = 0; i < files.size(); i++) {
                    if (files.get(i).getUrl().equals(url)) {
                        // Null or empty arguments leave that field as it is; soundUpdate(url, "",
                        // "New", null) changes only the title, in every entry whose url matches.
                        if (!TextUtils.isEmpty(artist))
                            files.get(i).setArtist(artist);
                        if (!TextUtils.isEmpty(title))
                            files.get(i).setTitle(title);
                        if (!TextUtils.isEmpty(album))
                            files.get(i).setAlbum(album);
                    }
                }

            } catch (Exception e) {

            }

            // Runs only when a list has been set. An exception while loading or updating rows ends
            // the loop, and the method returns normally.
            try {
                List<Sound> sounds = HelperFactory.getHelper().getSoundDao().getSoundsFile(url);
                for (Sound sound : sounds) {
                    if (!TextUtils.isEmpty(artist))
                        sound.setArtist(artist);
                    if (!TextUtils.isEmpty(title))
                        sound.setTitle(title);
                    if (!TextUtils.isEmpty(album))
                        sound.setAlbum(album);
                    HelperFactory.getHelper().getSoundDao().update(sound);
                }
            } catch (Exception e) {
            }
        }
    }
}
