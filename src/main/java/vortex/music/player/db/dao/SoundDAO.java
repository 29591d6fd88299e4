/*
 * Queries and changes Sound rows, which carry a playlist id, a "type" tag such as "downloaded" or
 * "recently", and a url. Several lookups return lists and several deletes filter on both the sound
 * and the playlist, so one idSound or url can appear in more than one row. Each method builds one
 * OrmLite where clause and runs it at once; the single-result methods use queryForFirst and return
 * null when no row matches.
 */
package vortex.music.player.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import vortex.music.player.db.tables.Sound;

public class SoundDAO extends BaseDaoImpl<Sound, Integer> {

    public SoundDAO(ConnectionSource connectionSource, Class<Sound> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Sound> getDownloadedSounds() throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        // LIKE with no wildcard characters matches only this exact word, though SQLite's LIKE
        // ignores ASCII case, so "Downloaded" would also match.
        queryBuilder.where().like("type", "downloaded");

        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }

    public List<Sound> getRecentlySounds() throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().like("type", "recently");

        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }

    public Sound getSound(int idSound) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        // LIKE compares the id's text form; with no wildcards, 3 matches 3 but not 13.
        queryBuilder.where().like("idSound", idSound);

        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return queryForFirst(preparedQuery);
    }

    public void deleteSound(Integer idSound) throws SQLException {
        DeleteBuilder<Sound, Integer> deleteBuilder = deleteBuilder();
        // This overload removes the sound only from rows whose idPlaylist is 0; copies in other
        // playlists stay.
        deleteBuilder.where().eq("idSound", idSound)
                .and()
                .eq("idPlaylist", 0);

        deleteBuilder.delete();
    }

    public void deleteSound(Integer idSound, int idPlaylist) throws SQLException {
        DeleteBuilder<Sound, Integer> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq("idSound", idSound)
                .and()
                .eq("idPlaylist", idPlaylist);

        deleteBuilder.delete();
    }

    public void deleteSound(String url, int idPlaylist) throws SQLException {
        DeleteBuilder<Sound, Integer> deleteBuilder = deleteBuilder();
        // Removes this file only from the given playlist, matching on its url.
        deleteBuilder.where().eq("url", url)
                .and()
                .eq("idPlaylist", idPlaylist);

        deleteBuilder.delete();
    }

    public void updateSoundUrl(Integer idSound, int idPlaylist, String newUrl) throws SQLException {
        UpdateBuilder<Sound, Integer> updateBuilder = updateBuilder();
        // Changes the url in one playlist's row only; rows for the same idSound in other playlists
        // keep the old url.
        updateBuilder.where().eq("idSound", idSound)
                .and()
                .eq("idPlaylist", idPlaylist);
        updateBuilder.updateColumnValue("url", newUrl);
        updateBuilder.update();
    }

    public void updateSound(Integer idSound, String newCover) throws SQLException {
        UpdateBuilder<Sound, Integer> updateBuilder = updateBuilder();
        // Sets the cover on every row with this idSound, across all playlists and types.
        updateBuilder.where().eq("idSound", idSound);
        updateBuilder.updateColumnValue("cover", newCover);
        updateBuilder.update();
    }

    public void updateSound(String url, String newCover) throws SQLException {
        UpdateBuilder<Sound, Integer> updateBuilder = updateBuilder();
        // Sets the cover on every row that points to this url, wherever it appears.
        updateBuilder.where().eq("url", url);
        updateBuilder.updateColumnValue("cover", newCover);
        updateBuilder.update();
    }

    public List<Sound> getSoundsFromPlaylist(Integer idPlaylist) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        // Returns every row in the playlist whatever its type; an empty list when the playlist has
        // no sounds.
        queryBuilder.where().like("idPlaylist", idPlaylist);

        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }

    public Sound getSoundFromPlaylist(Integer idSound, Integer idPlaylist) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        // Matches the sound and the playlist together, returning the first such row or null.
        queryBuilder.where().like("idSound", idSound).and().like("idPlaylist", idPlaylist);

        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return queryForFirst(preparedQuery);
    }

    public Sound getSoundFile(String path) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        // Returns the first match, or null.
        queryBuilder.where().eq("url", path);

        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return queryForFirst(preparedQuery);
    }

    public List<Sound> getSoundsFile(String path) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        // Unlike getSoundFile, returns all rows with this url, one for each playlist or type it is
        // stored under.
        queryBuilder.where().eq("url", path);

        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }

    public void deleteSound(String path) throws SQLException {
        DeleteBuilder<Sound, Integer> deleteBuilder = deleteBuilder();
        // Deletes every row with this url, whatever its playlist or type.
        deleteBuilder.where().eq("url", path);

        deleteBuilder.delete();
    }

    public void deleteRecentlySound(String path) throws SQLException {
        DeleteBuilder<Sound, Integer> deleteBuilder = deleteBuilder();
        // Only rows tagged "recently" are removed; the same file kept in playlists or as
        // downloaded stays.
        deleteBuilder.where().eq("url", path)
                .and()
                .like("type", "recently");

        deleteBuilder.delete();
    }

    public void deleteRecentlySound(Integer idSound) throws SQLException {
        DeleteBuilder<Sound, Integer> deleteBuilder = deleteBuilder();
        // Same as the url variant but keyed on idSound; other types of row for the sound are kept.
        deleteBuilder.where().eq("idSound", idSound)
                .and()
                .like("type", "recently");

        deleteBuilder.delete();
    }

    public Sound getSoundFileFromPlaylist(String path, Integer idPlaylist) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        // Uses exact eq matches on both columns, returning the first row or null.
        queryBuilder.where().eq("url", path).and().eq("idPlaylist", idPlaylist);

        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return queryForFirst(preparedQuery);
    }

    public List<Sound> getSoundsById(int idSound) throws SQLException {
        QueryBuilder<Sound, Integer> queryBuilder = queryBuilder();
        // Returns every row sharing this idSound, across playlists and types.
        queryBuilder.where().like("idSound", idSound);

        PreparedQuery<Sound> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }
}
