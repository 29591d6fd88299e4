/*
 * Opens the SQLite database "sounds.db" through OrmLite, creating the Sound and Playlist tables on
 * first open. On a version change it drops both tables and recreates them, discarding every stored
 * row. It hands out one lazily created DAO per table and keeps it until close clears it, so the
 * next getter call builds a new one.
 */
package vortex.music.player.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import vortex.music.player.db.dao.PlaylistDAO;
import vortex.music.player.db.dao.SoundDAO;
import vortex.music.player.db.tables.Playlist;
import vortex.music.player.db.tables.Sound;

public class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseOpenHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "sounds.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 1;

    private PlaylistDAO playlistDAO;
    private SoundDAO soundDao;

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Sound.class);
            TableUtils.createTable(connectionSource, Playlist.class);
        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            // The override cannot throw the checked SQLException, so it is rethrown unchecked and
            // the database fails to open.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVer, int newVer) {
        try {
            // The true flag ignores errors, so a table that does not exist does not stop the
            // upgrade.
            TableUtils.dropTable(connectionSource, Sound.class, true);
            TableUtils.dropTable(connectionSource, Playlist.class, true);
            // Recreates both tables with the same schema a fresh install gets.
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVer);
            throw new RuntimeException(e);
        }
    }

    public SoundDAO getSoundDao() throws SQLException {
        // Built on the first call and then reused for later calls.
        if (soundDao == null) {
            soundDao = new SoundDAO(getConnectionSource(), Sound.class);
        }
        return soundDao;
    }

    public PlaylistDAO getPlaylistDAO() throws SQLException {
        if (playlistDAO == null) {
            playlistDAO = new PlaylistDAO(getConnectionSource(), Playlist.class);
        }

        return playlistDAO;
    }

    @Override
    public void close() {
        super.close();
        // Clearing the cached DAOs makes the getters build new ones against the connection source
        // rather than reuse ones bound to the closed connection.
        soundDao = null;
        playlistDAO = null;
    }
}
