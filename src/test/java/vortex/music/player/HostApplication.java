package vortex.music.player;

import android.content.pm.ProviderInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import host.media.MediaStoreProvider;
import vortex.music.player.db.factory.HelperFactory;

/**
 * The app's own Application on a host that has what a device has before the app starts: the media
 * store stand-in, and media shadows that know each file's duration and tags. Statics left by an
 * earlier test in the same sandbox are cleared first, as a new process would have them.
 */
public class HostApplication extends JustMusicApplication {
    public static File folder = new File(System.getProperty("music.dir", "src/test/resources/music"));

    @Override
    public void onCreate() {
        clearStatics();
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        MediaStoreProvider.setFolder(folder);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
        // The player opens files by descriptor: the device knows which file a descriptor is.
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
        tellShadows(folder);
        // Binding starts the real service, as on a device.
        System.setProperty("robolectric.bindRealServices", "true");
        super.onCreate();
    }

    /** Tells the media shadows the duration, tags and format of every .mp3 under dir. */
    public static void tellShadows(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                tellShadows(file);
            } else if (file.getName().endsWith(".mp3")) {
                try {
                    String path = file.getAbsolutePath();
                    AudioFile audio = AudioFileIO.read(file);
                    int seconds = audio.getAudioHeader().getTrackLength();
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getCanonicalPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
                    // A file with no tag (getTag() is null) keeps its duration and format.
                    Tag tag = audio.getTag();
                    if (tag != null) {
                        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.getFirst(FieldKey.TITLE));
                        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getFirst(FieldKey.ARTIST));
                        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag.getFirst(FieldKey.ALBUM));
                        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, tag.getFirst(FieldKey.YEAR));
                        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, tag.getFirst(FieldKey.TRACK));
                    }
                    MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg",
                            Integer.parseInt(audio.getAudioHeader().getSampleRate()), audio.getAudioHeader().getChannels().startsWith("Mono") ? 1 : 2);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, (int) audio.getAudioHeader().getBitRateAsNumber() * 1000);
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(file + ": " + e, e);
                }
            }
        }
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (Exception e) {
            return fd.toString();
        }
    }

    private static void clearStatics() {
        if (HelperFactory.getHelper() != null) {
            HelperFactory.releaseHelper();
        }
        set(JustMusicApplication.class, "mService", null);
        set(vortex.music.player.sharedpreferences.SharedHelper.class, "sPref", null);
        set(vortex.music.player.mediaplayer.MusicPlayerHelper.class, "files", null);
        set(vortex.music.player.utils.MusicSearch.class, "isFinished", false);
        set(vortex.music.player.utils.MusicSearch.class, "listener", null);
        set(vortex.music.player.utils.Timer.class, "remaining", 0L);
        set(vortex.music.player.utils.Timer.class, "isEnabled", false);
    }

    public static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
