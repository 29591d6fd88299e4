/*
 * Maps a playlist row for ORMLite with a generated id, a name, a cover type and a cover link. Its
 * sounds are not stored on the object but are fetched by playlist id through the shared helper.
 */
package vortex.music.player.db.tables;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

import vortex.music.player.db.factory.HelperFactory;

public class Playlist
{
	@DatabaseField(columnName = "idPlaylist", generatedId = true)
	private int Id;
	
	@DatabaseField(columnName = "name")
	private String name;
	
	@DatabaseField(columnName = "typeCover")
	private String typeCover;
	
	@DatabaseField(columnName = "link")
	private String link;
	
	/**
	 * ORMLite calls this no-argument constructor to build objects from query rows.
	 */
	public Playlist(){}

	public Playlist(String name, String typeCover, String link)
	{
		this.name = name;
		this.typeCover = typeCover;
		this.link = link;
	}
	
	public int getId(){
		return Id;
	}
	
	public String getName(){
		return name;
	}
	
	public List<Sound> getSounds() throws SQLException
	{
		// getHelper returns the static field, so this throws a NullPointerException unless
		// HelperFactory.setHelper has already run.
		return HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(Id);
	}
	
	public String getTypeCover(){
		return typeCover;
	}
	
	public String getCover(){
		return link;
	}
}
