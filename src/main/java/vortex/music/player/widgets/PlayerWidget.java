/*
 * Drives a home-screen player widget from the app's playback service. updateWidget rebuilds one
 * instance from the service's current track, cover and play state. When a track is loaded, the
 * buttons send broadcasts back to this provider; otherwise every button opens SplashActivity.
 * onReceive turns those broadcasts into service calls and then redraws every instance, and a
 * repeating alarm set in onEnabled and cancelled in onDisabled sends an update broadcast once a
 * minute. The last views built are kept in a static field and reused by onRestored.
 */
package vortex.music.player.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.activities.SplashActivity;

public class PlayerWidget extends AppWidgetProvider {

    public static final String ACTION_PLAY = "vortex.music.player.widgets.PLAY_ACTION";
    public static final String ACTION_NEXT = "vortex.music.player.widgets.PLAY_NEXT";
    public static final String ACTION_PREV = "vortex.music.player.widgets.PLAY_PREV";
    /**
     * Holds the views from the most recent updateWidget call, shared by every instance; it stays
     * null until a widget has been drawn in this process.
     */
    private static RemoteViews remoteViews = null;

    static void updateWidget(Context ctx, AppWidgetManager appWidgetManager, int widgetID) {
        Bundle bundleOptions = appWidgetManager.getAppWidgetOptions(widgetID);
        int idRemoteViewLayout = R.layout.player_widget_layout;
        // Switches to the big layout only when the host reports a minimum height larger than the
        // widget_min_height dimension; with no options bundle the small layout is kept.
        if (bundleOptions != null && bundleOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) > ctx.getResources().getDimension(R.dimen.widget_min_height)) {
            idRemoteViewLayout = R.layout.player_widget_layout_big;
        }
        remoteViews = new RemoteViews(ctx.getPackageName(), idRemoteViewLayout);

        // A loaded track is needed for the buttons to control playback; with no service or no
        // current sound the else branch shows an empty, idle widget.
        if (JustMusicApplication.getSevice() != null && JustMusicApplication.getSevice().getCurrentSound() != null) {
            remoteViews.setOnClickPendingIntent(R.id.cover_image_view, getPendingIntent(ctx, widgetID, null, true, MainActivity.class));
            remoteViews.setOnClickPendingIntent(R.id.pause_play_widget, getPendingIntent(ctx, widgetID, ACTION_PLAY, false, null));
            remoteViews.setOnClickPendingIntent(R.id.next_widget, getPendingIntent(ctx, widgetID, ACTION_NEXT, false, null));
            remoteViews.setOnClickPendingIntent(R.id.prev_widget, getPendingIntent(ctx, widgetID, ACTION_PREV, false, null));
            remoteViews.setTextViewText(R.id.artist_title_text_view, JustMusicApplication.getSevice().getCurrentSound().getArtist() + " - " + JustMusicApplication.getSevice().getCurrentSound().getTitle());
            Bitmap bmp = JustMusicApplication.getSevice().getCover();
            if (bmp != null)
                remoteViews.setImageViewBitmap(R.id.cover_image_view, bmp);
            else
                remoteViews.setImageViewResource(R.id.cover_image_view, R.drawable.noartplaceholder);
            if (JustMusicApplication.getSevice().isPlaying())
                remoteViews.setImageViewResource(R.id.pause_play_widget, R.drawable.ic_pause_white_48dp);
            else
                remoteViews.setImageViewResource(R.id.pause_play_widget, R.drawable.ic_play_arrow_white_48dp);
        } else {
            remoteViews.setTextViewText(R.id.artist_title_text_view, "");
            remoteViews.setImageViewResource(R.id.cover_image_view, R.drawable.noartplaceholder);
            remoteViews.setImageViewResource(R.id.pause_play_widget, R.drawable.ic_play_arrow_white_48dp);
            // One activity PendingIntent is shared by all four views, so any tap starts the app
            // through its splash screen.
            PendingIntent splashActivityIntent = getPendingIntent(ctx, widgetID, null, true, SplashActivity.class);
            remoteViews.setOnClickPendingIntent(R.id.cover_image_view, splashActivityIntent);
            remoteViews.setOnClickPendingIntent(R.id.pause_play_widget, splashActivityIntent);
            remoteViews.setOnClickPendingIntent(R.id.next_widget, splashActivityIntent);
            remoteViews.setOnClickPendingIntent(R.id.prev_widget, splashActivityIntent);

        }
        appWidgetManager.updateAppWidget(widgetID, remoteViews);
    }

    /**
     * Builds either an activity launch for classOpenActivity or a broadcast to this provider
     * carrying the action and widget ID; action and classOpenActivity are each used in only one of
     * the two modes.
     */
    private static PendingIntent getPendingIntent(Context context, int widgetID, String action, boolean isGetActivity, Class classOpenActivity) {
        Intent intent = new Intent(context, !isGetActivity ? PlayerWidget.class : classOpenActivity);
        PendingIntent pendingIntent;
        if (isGetActivity) {
            // Activity intents share request code 0, and FLAG_UPDATE_CURRENT makes repeat calls
            // reuse and refresh one PendingIntent per target activity.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {

            intent.setAction(action);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            // The widget ID serves as the request code, and the actions differ, so each widget
            // gets distinct play, next and previous PendingIntents.
            pendingIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);
        }
        return pendingIntent;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (appWidgetIds != null)
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        ComponentName provider = new ComponentName(context, PlayerWidget.class);
        // Pushes the cached views to every instance of this provider; if no widget has been built
        // since the process started, restored widgets are not redrawn here.
        if (remoteViews != null)
            AppWidgetManager.getInstance(context).updateAppWidget(provider, remoteViews);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Intent intent = new Intent(context, PlayerWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Built with request code 0 and the same action and component as onDisabled, so that the
        // later cancel matches this PendingIntent.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Sends one update now so the widget is drawn without waiting for the first alarm.
        context.sendBroadcast(intent);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms do not wake the device; the first one fires immediately and then repeats
        // every 60000 ms, one minute.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 60000, pIntent);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Intent intent = new Intent(context, PlayerWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarm that matches the PendingIntent rebuilt above.
        alarmManager.cancel(pIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts, such as the alarm's update
        // action, before the custom actions are checked below.
        super.onReceive(context, intent);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, PlayerWidget.class);
        int idWidgets[] = manager.getAppWidgetIds(provider);
        // Button actions are ignored unless the service exists and has a current track; the redraw
        // at the end still runs.
        if (intent.getAction() != null && JustMusicApplication.getSevice() != null &&
                JustMusicApplication.getSevice().getCurrentSound() != null) {
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    if (JustMusicApplication.getSevice().isPlaying()) {
                        JustMusicApplication.getSevice().pause(false);
                    } else {
                        JustMusicApplication.getSevice().startPlay();
                    }
                    break;
                case ACTION_NEXT:
                    JustMusicApplication.getSevice().next();
                    break;
                case ACTION_PREV:
                    JustMusicApplication.getSevice().back();
                    break;
            }
        }
        // Every received broadcast ends by redrawing all instances, so the play or pause icon and
        // the title match the service state after a button press.
        if (idWidgets != null && idWidgets.length>0) {
            onUpdate(context, manager, idWidgets);
        }
    }

}
