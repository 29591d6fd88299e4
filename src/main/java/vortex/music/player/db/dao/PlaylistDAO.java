/*
 * Reads and changes Playlist rows keyed by Integer, on top of OrmLite's base DAO. Besides the
 * inherited operations, it lists every playlist, deletes by id, and renames or changes the cover
 * of a playlist. Each method builds one statement filtered on the "idPlaylist" column and runs it
 * at once. Column names are passed as strings, so they must match the columns Playlist declares.
 */
package vortex.music.player.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import vortex.music.player.db.tables.Playlist;

public class PlaylistDAO extends BaseDaoImpl<Playlist, Integer> {

    public PlaylistDAO(ConnectionSource connectionSource, Class<Playlist> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Playlist> getAllPlaylists() throws SQLException {
        return queryForAll();
    }

    public void deletePlaylist(Integer playlistId) throws SQLException {
        DeleteBuilder<Playlist, Integer> deleteBuilder = deleteBuilder();
        // Removes every row with this id; if none matches, the table is left unchanged and no
        // error is raised.
        deleteBuilder.where().eq("idPlaylist", playlistId);

        deleteBuilder.delete();
    }

    public void renamePlaylist(Integer idPlaylist, String newName) throws SQLException {
        UpdateBuilder<Playlist, Integer> updateBuilder = updateBuilder();
        updateBuilder.where()
                .eq("idPlaylist", idPlaylist);
        // Sets only the name column and leaves all other columns as they are.
        updateBuilder.updateColumnValue("name", newName);
        updateBuilder.update();
    }

    public void updatePlaylistCover(Integer idPlaylist, String newValue) throws SQLException {
        UpdateBuilder<Playlist, Integer> updateBuilder = updateBuilder();
        updateBuilder.where()
                .eq("idPlaylist", idPlaylist);
        // This overload sets only "link" and leaves "typeCover" unchanged; the three-argument
        // overload sets both in one UPDATE.
        updateBuilder.updateColumnValue("link", newValue);
        updateBuilder.update();
    }

    public void updatePlaylistCover(Integer idPlaylist, String newValue, String type)
            throws SQLException {
        UpdateBuilder<Playlist, Integer> updateBuilder = updateBuilder();
        updateBuilder.where()
                .eq("idPlaylist", idPlaylist);
        updateBuilder.updateColumnValue("typeCover", type);
        updateBuilder.updateColumnValue("link", newValue);
        updateBuilder.update();
    }
}
