/*
 * Builds a read-only details view for the track the player service is playing. Path, title,
 * artist, album and duration come from the Sound record. Track number and year come from the
 * file's tags through MediaMetadataRetriever, and bitrate, sample rate and channel count come from
 * the first track's format through MediaExtractor. Tag fields that are empty in the file keep the
 * layout's default text.
 */
package vortex.music.player.dialogs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.db.tables.Sound;

public class SongDetailsDialog
{
	private final static String DURATION_FORMAT = "mm:ss";
	
	public static View getView(Context context) throws Exception
	{
		View dialog = View.inflate(context, R.layout.details_dialog, null);
		
		Sound sound = JustMusicApplication.getSevice().getCurrentSound();

		MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
		// Throws if the path cannot be read; getView declares Exception, so the caller handles it.
		metaRetriver.setDataSource(sound.getUrl());
		SimpleDateFormat sdf = new SimpleDateFormat(DURATION_FORMAT);
        // Formatting in UTC keeps the local zone offset from shifting the minutes and seconds of a
        // duration treated as a date.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        ((TextView) dialog.findViewById(R.id.path)).setText(sound.getUrl());
        ((TextView) dialog.findViewById(R.id.title)).setText(sound.getTitle());
		((TextView) dialog.findViewById(R.id.artist)).setText(sound.getArtist());
		((TextView) dialog.findViewById(R.id.album)).setText(sound.getAlbum());
		((TextView) dialog.findViewById(R.id.duration)).setText(sdf.format(new Date(sound.getDuration() * 1000)));
		
		String track_number = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
		if(!TextUtils.isEmpty(track_number)){
			((TextView) dialog.findViewById(R.id.trackN)).setText(track_number);
		}
		
		String year = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if(!TextUtils.isEmpty(year)){
			((TextView) dialog.findViewById(R.id.year)).setText(year);
		}
		
		MediaExtractor mex = new MediaExtractor();
		
		try
		{
			mex.setDataSource(sound.getUrl());
			// Track 0 is read as the audio track's format.
			MediaFormat mf = mex.getTrackFormat(0);
			 
			try{
				// Bit rate may be missing from a MediaFormat, so it has its own catch. Bits per
				// second are divided by 1000, e.g. 320000 becomes 320 kbps.
				int bitRate = mf.getInteger(MediaFormat.KEY_BIT_RATE) / 1000;
				 ((TextView) dialog.findViewById(R.id.bitrate)).setText(Integer.toString(bitRate) + " kbps");
			}
			catch(Exception e){}
			
			int sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int channels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			
			((TextView) dialog.findViewById(R.id.frequency)).setText(Integer.toString(sampleRate) + " Hz");
			((TextView) dialog.findViewById(R.id.channelCount)).setText(Integer.toString(channels));
		} 
		catch (IOException e){
			// On an IOException the format fields keep their defaults, and both objects are still
			// released below.
			e.printStackTrace();
		}

		metaRetriver.release();
		mex.release();
		
		return dialog;
	}
}
