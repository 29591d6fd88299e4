/*
 * Holds one process-wide ORMLite DatabaseOpenHelper in a static field. setHelper must run before
 * getHelper returns anything but null, and releaseHelper hands the helper back to
 * OpenHelperManager and clears the field.
 */
package vortex.music.player.db.factory;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import vortex.music.player.db.DatabaseOpenHelper;

public class HelperFactory
{
    private static DatabaseOpenHelper databaseHelper;

    public static DatabaseOpenHelper getHelper() {
        return databaseHelper;
    }

    public static void setHelper(final Context applicationContext) {
        databaseHelper = OpenHelperManager.getHelper(applicationContext, DatabaseOpenHelper.class);
    }

    public static void releaseHelper() {
        OpenHelperManager.releaseHelper();
        databaseHelper = null;
    }
}
