/*
 * Tests how the app reacts to what Android delivers outside its screens: the player service's
 * foreground notification, the home-screen widget and its refresh alarm, and system broadcasts.
 * The broadcasts are headset, Bluetooth, phone state, connectivity and push. The tests also cover
 * the metachanged broadcast and the crash handler. Playback is started through PlaybackTest.play
 * and checked through its service and playing helpers. broadcast sends an intent and idles the
 * main looper, so receivers have run before the assertions. shade and getViewFor build fresh views
 * from the current RemoteViews, which is why tests read them again after each click instead of
 * keeping one.
 */
package vortex.music.player;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import vortex.music.player.activities.MainActivity;
import vortex.music.player.activities.SplashActivity;
import vortex.music.player.mediaplayer.MediaPlayerService;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.widgets.PlayerWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vortex.music.player.PlaybackTest.click;
import static vortex.music.player.PlaybackTest.playing;
import static vortex.music.player.PlaybackTest.service;
import static vortex.music.player.PlaybackTest.text;

/** What Android starts outside the app's screens: notification, widget, broadcasts, crash log. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SystemEventsTest {

    static Application app() {
        // This is the HostApplication named in @Config.
        return RuntimeEnvironment.getApplication();
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Idling runs the receivers' main-looper work, so the caller's next assertion sees its
        // effect.
        Screens.idle();
    }

    /** The service's notification as the shade shows it. */
    static View shade() {
        // apply inflates a new View from the notification's RemoteViews on every call, so it shows
        // the state at the time of the call.
        return shadowOf(service()).getLastForegroundNotification().contentView.apply(app(), null);
    }

    static int image(View root, int id) {
        return PlaybackTest.resource((ImageView) root.findViewById(id));
    }

    static Intent opened(PendingIntent pending) {
        // The assertion makes sure the PendingIntent starts an activity before its saved intent is
        // returned.
        assertTrue(shadowOf(pending).isActivityIntent());
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsDriveThePlayer() throws Exception {
        PlaybackTest.play(1);
        // Not stopped means the service went into the foreground when play(1) started the song.
        assertFalse(shadowOf(service()).isForegroundStopped());
        assertEquals("Aurora Band - First Light", text(shade(), R.id.notificationTitle));
        assertEquals(R.drawable.ic_pause_white_48dp, image(shade(), R.id.notificationPlay));

        // The first tap pauses and the icon turns to play; the second tap plays again.
        click(shade(), R.id.notificationPlay);
        assertFalse(service().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_48dp, image(shade(), R.id.notificationPlay));
        click(shade(), R.id.notificationPlay);
        assertTrue(service().isPlaying());
        click(shade(), R.id.notificationNext);
        assertEquals("Night Drive", playing());
        assertEquals("Aurora Band - Night Drive", text(shade(), R.id.notificationTitle));
        click(shade(), R.id.notificationBack); // The first press restarts the song.
        assertEquals("Night Drive", playing());
        // A second Back press, right after the restart, moves to the song before it.
        click(shade(), R.id.notificationBack);
        assertEquals("First Light", playing());

        Notification notification = shadowOf(service()).getLastForegroundNotification();
        // Tapping the notification body opens MainActivity.
        assertEquals(MainActivity.class.getName(), opened(notification.contentIntent).getComponent().getClassName());
        click(shade(), R.id.notificationClose);
        assertFalse(service().isPlaying());
        // Close both stops playback and takes the service out of the foreground.
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    static int buttonReceivers() {
        int receivers = 0;
        // Counts only receivers that are SwitchButtonListener instances, the ones the
        // notification's buttons use.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            receivers += wrapper.broadcastReceiver instanceof MediaPlayerService.SwitchButtonListener ? 1 : 0;
        }
        return receivers;
    }

    @Test
    public void notificationRebuildsRegisterNoFurtherButtonReceiver() throws Exception {
        MainActivity main = PlaybackTest.play(1);
        int receivers = buttonReceivers();
        // Each Next on the mini bar changes the song, and the receiver count must stay what it was
        // after the first play.
        for (int i = 0; i < 3; i++) {
            click(PlaybackTest.bar(main), R.id.nextMini);
        }
        assertEquals(receivers, buttonReceivers());
    }

    @Test
    public void widgetShowsTheSongFollowsTheServiceAndDrivesIt() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // createWidget makes a widget instance from the player layout and returns its id, which
        // later getViewFor calls use.
        int id = widgets.createWidget(PlayerWidget.class, R.layout.player_widget_layout);
        PlaybackTest.play(1);
        View widget = widgets.getViewFor(id);
        assertEquals("Aurora Band - First Light", text(widget, R.id.artist_title_text_view));
        // red, from PlaybackTest, checks that the cover image shows the song's artwork.
        assertTrue(PlaybackTest.red((ImageView) widget.findViewById(R.id.cover_image_view)));
        assertEquals(R.drawable.ic_pause_white_48dp, image(widget, R.id.pause_play_widget));

        click(widget, R.id.pause_play_widget);
        assertFalse(service().isPlaying());
        // The old widget view still carries the button intents used for clicking, but the new icon
        // only shows in a fresh getViewFor.
        assertEquals(R.drawable.ic_play_arrow_white_48dp, image(widgets.getViewFor(id), R.id.pause_play_widget));
        click(widget, R.id.next_widget);
        assertEquals("Night Drive", playing());
        assertEquals("Aurora Band - Night Drive", text(widgets.getViewFor(id), R.id.artist_title_text_view));
        click(widget, R.id.prev_widget);
        // The two Back presses act as in the notification: the first restarts Night Drive and the
        // second goes to First Light.
        click(widget, R.id.prev_widget);
        assertEquals("First Light", playing());
        // The service's own changes redraw it too.
        service().startPlay();
        Screens.idle();
        assertEquals(R.drawable.ic_pause_white_48dp, image(widgets.getViewFor(id), R.id.pause_play_widget));
    }

    @Test
    public void widgetWithNothingLoadedOpensTheAppAndRefreshesEachMinute() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(PlayerWidget.class, R.layout.player_widget_layout);
        // The ENABLED broadcast is what schedules the repeating refresh alarm checked below.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app(), PlayerWidget.class));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 60000 ms is a one-minute repeat.
        assertEquals(60000, alarm.interval);
        // The alarm's saved intent is kept and broadcast again below to force a refresh.
        Intent refresh = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.getAction());
        assertEquals(PlayerWidget.class.getName(), refresh.getComponent().getClassName());

        View widget = widgets.getViewFor(id);
        // With no song loaded, the title line is empty.
        assertEquals("", text(widget, R.id.artist_title_text_view));
        for (int button : new int[]{R.id.cover_image_view, R.id.pause_play_widget, R.id.next_widget, R.id.prev_widget}) {
            click(widget, button);
            // getNextStartedActivity takes the intent off the queue, so each button's check only
            // sees the activity that button started.
            assertEquals(SplashActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }

        // A widget taller than widget_min_height gets the big layout.
        Bundle tall = new Bundle();
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 1000);
        // Changing the options alone is not checked; the layout is checked after the refresh
        // broadcast.
        AppWidgetManager.getInstance(app()).updateAppWidgetOptions(id, tall);
        broadcast(refresh);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) widgets.getViewFor(id)).getOrientation());
    }

    @Test
    public void headsetBluetoothAndCallsPauseAndACallResumes() throws Exception {
        PlaybackTest.play(1);
        // State 1 (plugged in) keeps playing, while state 0 (unplugged) pauses.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(service().isPlaying());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(service().isPlaying());

        service().startPlay();
        // A Bluetooth link dropping also pauses playback.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertFalse(service().isPlaying());

        service().startPlay();
        // Ringing and off-hook each leave the player paused.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK}) {
            broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
            assertFalse(service().isPlaying());
        }
        // Idle resumes playback because the player was playing when the call began.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(service().isPlaying());

        // A call while paused leaves the player paused.
        service().stopPlay();
        // Since stopPlay came before the call, idle must not resume.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertFalse(service().isPlaying());
    }

    @Test
    public void networkBackPostsTheNewTopNoticeAtMostOnceAWeek() throws Exception {
        Screens.launch(false); // The first launch starts the week.
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Right after the first launch the week has not passed, so notification id 8 is not
        // posted.
        assertNull(shadowOf(manager).getNotification(8));

        // 8 days is 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, which is more than a week back.
        long eightDaysAgo = Calendar.getInstance().getTimeInMillis() - 8L * 24 * 60 * 60 * 1000;
        SharedHelper.getSharedPreferences().setTotChartUpdateDate(eightDaysAgo);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Notification notice = shadowOf(manager).getNotification(8);
        assertEquals(app().getString(R.string.newTop), shadowOf(notice).getContentText());
        // The notice has to open MainActivity when tapped.
        assertEquals(MainActivity.class.getName(), opened(notice.contentIntent).getComponent().getClassName());

        manager.cancel(8);
        // After one notice the test expects no second one from the next connectivity broadcast.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(manager).getNotification(8));
        SharedHelper.getSharedPreferences().setTotChartUpdateDate(eightDaysAgo);
        // The date is moved back again, but with no active network no notice may be posted.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(manager).getNotification(8));
    }

    @Test
    public void pushMessageOpensTheAppThroughTheSplash() {
        // This push action and payload are expected to start an activity even though no screen is
        // open.
        broadcast(new Intent("vortex.music.player.action.ymp.SILENT_PUSH_RECEIVE").putExtra(".extra.payload", "{}"));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(new ComponentName(app(), SplashActivity.class), started.getComponent());
        // NEW_TASK is required because the start comes from outside any activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void preparedSongIsBroadcastAsMetaChanged() throws Exception {
        PlaybackTest.play(2);
        // registerReceiver with a null receiver returns the last sticky intent matching the
        // filter, or null if there is none.
        Intent meta = app().registerReceiver(null, new IntentFilter("com.android.music.metachanged"));
        assertNotNull(meta);
        assertEquals("Night Drive", meta.getStringExtra("track"));
        assertEquals("Aurora Band", meta.getStringExtra("artist"));
        assertEquals(service().getCurrentSound().getAlbum(), meta.getStringExtra("album"));
        // Duration is compared as the raw extra object, so its boxed type must equal that of
        // getDuration's value.
        assertEquals(service().getCurrentSound().getDuration(), meta.getExtras().get("duration"));
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A recording handler stands in as the default during the test, and finally puts back the
        // one saved above.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            Screens.launch(false);
            RuntimeException crash = new RuntimeException("crash");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // join makes sure the thread's uncaught-exception handling has finished before the
            // assertions.
            thread.join();
            // The first log under the CrashReportHandler tag must carry the very exception thrown.
            assertEquals(crash, ShadowLog.getLogsForTag("CrashReportHandler").get(0).throwable);
            // The recorder getting exactly one throwable shows the exception was passed on once.
            assertEquals(1, handedOn.size());
            assertEquals(crash, handedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
