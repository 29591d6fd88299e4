package vortex.music.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import host.media.MediaStoreProvider;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.activities.SplashActivity;
import vortex.music.player.fragments.SongsFragment;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.sharedpreferences.SharedPreferences;
import vortex.music.player.utils.MusicSearch;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers that wait for the app and find its views as a user sees them. */
public final class Screens {
    private Screens() {
    }

    /**
     * Starts the app as the launcher does (SplashActivity, then the MainActivity it opens) and
     * waits for the media scan. Unless firstRun, the first-run hints count as already seen.
     */
    public static MainActivity launch(boolean firstRun) throws InterruptedException {
        if (!firstRun) {
            SharedPreferences prefs = SharedHelper.getSharedPreferences();
            prefs.setMenuHintShowedFisrtTime();
            prefs.setSearchHintShowedFisrtTime();
            prefs.setMultiSelectHintShowedFisrtTime();
            prefs.setPlayerShowedFisrtTime();
            prefs.setPlayerHintShowedFisrtTime();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("vortex.music.player", SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        awaitScan();
        return main;
    }

    /** Points the media store and the media shadows at dir, starts the app and rescans there. */
    public static MainActivity launch(File dir) throws InterruptedException {
        MediaStoreProvider.setFolder(dir);
        HostApplication.tellShadows(dir);
        MainActivity main = launch(false);
        main.updateSongs(true);
        settle();
        return main;
    }

    /** Runs the main looper's due tasks, then lets animations finish. */
    public static void settle() {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Draws the window frame by frame through a second of clock, so animations that advance as the
     * window draws (drawer, sliding panel) run to their end.
     */
    public static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
        }
        idle();
    }

    /** The controller that built the activity, to drive its later lifecycle steps. */
    public static ActivityController<?> controller(Activity activity) {
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the media scan that the Application started, then runs what it posted. */
    public static void awaitScan() throws InterruptedException {
        for (int i = 0; i < 500 && !MusicSearch.isFinished(); i++) {
            Thread.sleep(10);
        }
        idle();
    }

    /** The first fragment of the given type, searched through every fragment manager. */
    public static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static <F extends Fragment> F find(List<Fragment> fragments, Class<F> type) {
        if (fragments == null) {
            return null;
        }
        for (Fragment f : fragments) {
            if (f == null) {
                continue;
            }
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            F child = find(f.getChildFragmentManager().getFragments(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    public static RecyclerView songsList(FragmentActivity activity) {
        return (RecyclerView) fragment(activity, SongsFragment.class).getView().findViewById(R.id.downloadedRecyclerView);
    }

    /** The rows a list shows, laid out as on a screen. */
    public static List<View> rows(RecyclerView list) {
        idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
