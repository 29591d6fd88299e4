/*
 * Maps one track row for ORMLite: a generated row id kept apart from idSound, tag fields, a url
 * path, a lyrics number, a cover string, a type string and a playlist id. The constructors set
 * type to "file" or "downloaded". setUrl(File) switches type to "downloaded", and setIdPlaylist
 * empties it. isLoaded has no @DatabaseField annotation, so it exists only in memory.
 */
package vortex.music.player.db.tables;

import com.j256.ormlite.field.DatabaseField;

import java.io.File;

public class Sound
{
	/**
	 * ORMLite assigns this row key on insert; it is separate from idSound.
	 */
	@DatabaseField(generatedId = true)
	private int Id;

	@DatabaseField(columnName = "idSound")
	private int idSound;
	
	@DatabaseField(columnName = "type")
	private String type;
	
	@DatabaseField(columnName = "artist")
	private String artist;

	@DatabaseField(columnName = "title")
	private String title;

	@DatabaseField(columnName = "duration")
	private int duration;
	
	@DatabaseField(columnName = "album")
	private String album;

	@DatabaseField(columnName = "url")
	private String url;

	@DatabaseField(columnName = "lyrics")
	private int lyrics;

	@DatabaseField(columnName = "cover")
	private String cover;
	
	@DatabaseField(columnName = "idPlaylist")
	private int idPlaylist;
	
	private boolean isLoaded;
	
	/**
	 * Column names for building queries; each one equals the columnName of the matching field
	 * above.
	 */
	public static final String NAME_FIELD_PLAYLIST_ID = "idPlaylist";
	public static final String NAME_FIELD_ID = "idSound";
	public static final String NAME_FIELD_ARTIST = "artist";
	public static final String NAME_FIELD_TITLE = "title";
	public static final String NAME_FIELD_DURATION = "duration";
	public static final String NAME_FIELD_URL = "url";
	public static final String NAME_FIELD_TYPE = "type";
	public static final String NAME_FIELD_LYRICS = "lyrics";
	public static final String NAME_FIELD_COVER = "cover";
	public static final String NAME_FIELD_ALBUM = "album";

	/**
	 * ORMLite needs this no-argument constructor to create objects from rows.
	 */
	public Sound(){}

	/**
	 * Create a local file sound with zero id.
	 */
	public Sound(String artist, String title, String album, int duration, String url)
	{
		idSound = 0;
		this.artist = artist;
		this.title = title;
		this.duration = duration;
		this.album = album;
		this.url = url;
		lyrics = 0;
		cover = "";
		type = "file";
	}

	/**
	 * Create a downloaded sound with the given id.
	 */
	public Sound(int idSound, String artist, String title, int duration, String url, int lyrics)
	{
		this.idSound = idSound;
		this.artist = artist;
		this.title = title;
		this.duration = duration;
		this.url = url;
		this.lyrics = lyrics;
		this.cover = "";
		type = "downloaded";
	}
	
	/**
	 * Same as the first local-file constructor except that it keeps the given idSound. lyrics
	 * stays 0 and cover stays empty.
	 */
	public Sound(String artist, String title, String album, int duration, String url, int idSound)
	{
		this.idSound = idSound;
		this.artist = artist;
		this.title = title;
		this.duration = duration;
		this.album = album;
		this.url = url;
		lyrics = 0;
		cover = "";
		type = "file";
	}
	
	public int getIdSound()
	{
		return idSound;
	}

	public void setIdSound(int id){
		idSound = id;
	}
	
	public String getArtist()
	{
		return artist;
	}

	public void setArtist(String artist){
		this.artist = artist;
	}
	
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title){
		this.title = title;
	}
	
	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration){
		this.duration = duration;
	}
	
	public String getUrl(){
		return url;
	}

	public void setUrl(File file)
	{
		// Stores the absolute path and marks the sound as downloaded, replacing any earlier type.
		url = file.getAbsolutePath();
		type = "downloaded";
	}
	
	public int getId(){
		return Id;
	}

	public void setId(Integer id){
		idSound = id;
	}
	
	public boolean isLoaded() {
		return isLoaded;
	}

	public void setIsLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getType(){
		return type;
	}
	
	public void setType(String type){
		this.type = type;
	}

	public int getIdPlaylist() {
		return idPlaylist;
	}

	public void setIdPlaylist(int idPlaylist) {
		// Setting a playlist id also empties type, so the row no longer reads as "file" or
		// "downloaded".
		type = "";
		this.idPlaylist = idPlaylist;
	}

	public int getLyrics()
	{
		return lyrics;
	}
	
	public void setLyrics(int num){
		lyrics = num;
	}
	
	public String getAlbum(){
		return album;
	}
	
	public void setAlbum(String album){
		this.album = album;
	}
}
