/*
 * Sets up app-wide state when the process starts and keeps one process-wide binding to the media
 * player service. onCreate starts analytics and push, stores the application context in a static
 * field, then sets up the database helper, preferences, a music search task and config before
 * binding the service. The static connection fills the static service reference only once the
 * binder arrives, so getSevice returns null before that and after a disconnect. onTerminate
 * releases the helper, unbinds and clears pending handler work.
 */
package vortex.music.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.inappertising.ads.ExternalAnalyticsManager;
import com.yandex.metrica.push.YandexMetricaPush;

import vortex.music.player.db.factory.HelperFactory;
import vortex.music.player.mediaplayer.MediaPlayerService;
import vortex.music.player.receivers.HeadSetReceiver;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.utils.KeyLoader;
import vortex.music.player.utils.MusicSearch;

public class JustMusicApplication extends MultiDexApplication {
    private static Context context;
    /**
     * Set only in onServiceConnected and cleared on disconnect or terminate, so callers of
     * getSevice must handle null.
     */
    private static MediaPlayerService mService;
    private Handler handler;
    private Runnable runnable;
    /**
     * Static, so every startService call shares this single connection; a binder of any other type
     * is ignored and leaves mService unchanged.
     */
    private static ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            if (binder instanceof MediaPlayerService.LocalBinder) {
                MediaPlayerService.LocalBinder localBinder = (MediaPlayerService.LocalBinder) binder;
                mService = localBinder.getService();
                mService.checkPlayer();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;

        }
    };

    public static MediaPlayerService getSevice() {
        return mService;
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the service reference arrives
     * later through mConnection, not on return.
     */
    public static void startService(Context context) {
        Intent mIntent = new Intent(context, MediaPlayerService.class);
        context.bindService(mIntent, mConnection,
                Context.BIND_AUTO_CREATE);
    }

    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // Loads the secondary dex files before onCreate runs; an exception here is caught and
            // dropped.
            MultiDex.install(base);
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ExternalAnalyticsManager.initAllMetrics(this);
        YandexMetricaPush.init(getApplicationContext());
        context = getApplicationContext();
        HelperFactory.setHelper(context);
        SharedHelper.initSharedPreferences(context);
        new MusicSearch(context).execute();
        KeyLoader.loadConfig(this);
        startService(this);

        // Headset plug broadcasts go to HeadSetReceiver for as long as the application lives.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        HeadSetReceiver receiver = new HeadSetReceiver();
        registerReceiver(receiver, filter);
    }

    @Override
    public void onTerminate() {
        HelperFactory.releaseHelper();
        // Unbinds only when a service is connected, then clears the static reference so getSevice
        // returns null.
        if (mService != null) {
            unbindService(mConnection);
            mService = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(runnable);
            handler.removeCallbacksAndMessages(null);
        }
        super.onTerminate();

    }

}
