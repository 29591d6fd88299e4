package vortex.music.player.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;

import java.io.File;

import vortex.music.player.db.tables.Sound;

/**
 * Reads the picture embedded in a sound's file off the main thread, then reports it on the main
 * thread: onSuccess with the picture, or onError when the file has none or cannot be read.
 */
public class MetadataRetriever extends AsyncTask<Void, Void, Bitmap> {
    private final Sound sound;
    private final OnMetadataRetrieverListener listener;

    public interface OnMetadataRetrieverListener {
        void onSuccess(Bitmap bitmap);

        void onError(Sound sound);
    }

    public MetadataRetriever(Context context, Sound sound, OnMetadataRetrieverListener listener) {
        this.sound = sound;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            Tag tag = AudioFileIO.read(new File(sound.getUrl())).getTag();
            Artwork artwork = tag == null ? null : tag.getFirstArtwork();
            if (artwork != null && artwork.getBinaryData() != null) {
                byte[] data = artwork.getBinaryData();
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception | Error e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (listener == null) {
            return;
        }
        if (bitmap != null) {
            listener.onSuccess(bitmap);
        } else {
            listener.onError(sound);
        }
    }
}
