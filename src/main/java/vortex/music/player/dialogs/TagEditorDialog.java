/*
 * Lets the user edit the tags of the file that is playing now. getView reads the title, artist,
 * album, year and track number into edit fields and remembers the file. save must come after
 * getView: it writes the fields back through jaudiotagger, passes the new album, title and artist
 * to MusicPlayerHelper.soundUpdate and tells the player service the new title and artist. A
 * failure while saving shows an error toast instead of throwing.
 */
package vortex.music.player.dialogs;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.mediaplayer.MusicPlayerHelper;

public class TagEditorDialog
{
	private EditText artist;
	private EditText title;
	private EditText album;
	private EditText year;
	private EditText trackN;
	
	/**
	 * The file that getView opened; save writes to this same file even if playback has moved on.
	 */
	private File src;
	
	public View getView(Context context) throws Exception
	{
		View dialog = View.inflate(context, R.layout.tag_editor_dialog, null);
		
		Sound sound = JustMusicApplication.getSevice().getCurrentSound();
		src = new File(sound.getUrl());
		
		MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
		metaRetriver.setDataSource(sound.getUrl());

		String track_number = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
		String artistName = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String albumName = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String song_title = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String yearString = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        
        title = (EditText) dialog.findViewById(R.id.title);
        artist = (EditText) dialog.findViewById(R.id.artist);
        album = (EditText) dialog.findViewById(R.id.album);
        year = (EditText) dialog.findViewById(R.id.year);
        trackN = (EditText) dialog.findViewById(R.id.trackN);
        
		// Missing or empty tags leave each field at its layout default.
		if(!TextUtils.isEmpty(song_title)) {
			title.setText(song_title);
		}
		if(!TextUtils.isEmpty(artistName)) {
			artist.setText(artistName);
		}
		if(!TextUtils.isEmpty(albumName)) {
			album.setText(albumName);
		}
		if(!TextUtils.isEmpty(yearString)){
			year.setText(yearString);
		}
		if(!TextUtils.isEmpty(track_number)) {
			trackN.setText(track_number);
		}
		
		// Released once the values are copied, since save does not use the retriever.
		metaRetriver.release();
        
        return dialog;
	}
	
	public void save(Context context)
	{
		String titleSong = title.getText().toString();
		String albumName = album.getText().toString();
		String artistName = artist.getText().toString();
		
		try
		{
			// Parsing depends on the file format; an unsupported file or a null tag ends in the
			// catch below.
			AudioFile audioFile = AudioFileIO.read(src); 
			Tag tag = audioFile.getTag(); 
			tag.setField(FieldKey.ARTIST, artistName); 
			tag.setField(FieldKey.TITLE, titleSong);
			tag.setField(FieldKey.ALBUM, albumName);
			// Year is written even when empty, but track only when it has text.
			tag.setField(FieldKey.YEAR, year.getText().toString());
			
			if(!TextUtils.isEmpty(trackN.getText().toString()))
				tag.setField(FieldKey.TRACK, trackN.getText().toString());
			
			// The tag is written to disk first, so a failed write skips both updates that follow.
			AudioFileIO.write(audioFile); 
			
			// Only album, title and artist go to the stored record; year and track are not passed
			// on.
			MusicPlayerHelper.soundUpdate(src.getAbsolutePath(), albumName, titleSong, artistName);
			JustMusicApplication.getSevice().metadataUpdated(titleSong, artistName);
		} 
		catch (Exception e)
		{
			Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
}
