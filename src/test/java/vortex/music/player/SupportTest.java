/*
 * Tests the drawer's Support dialog, which opens from drawer row 6. By default the form is sent to
 * a local SupportServer bound to port 0, which is kept in server and stopped after each test.
 * openSupport fills the three fields of the newest dialog. send taps the positive button and waits
 * for a new toast, idling the main looper while it waits. The tests cover a successful post, with
 * the server's printed output captured from System.out, then validation order, then the error,
 * no-server and no-network cases, which all keep the dialog open.
 */
package vortex.music.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import host.support.SupportServer;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.sharedpreferences.SharedHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's Support form against the support server stand-in on a free port of this machine,
 * or against the address given with -Dsupport.url (for a server started as the README says).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SupportTest {
    /**
     * Stays null when an outside URL is used or after a test stops the server; both stopServer and
     * the output check rely on that.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is then built from the port it
        // actually bound.
        server = SupportServer.start(0);
        return "http://localhost:" + server.getAddress().getPort() + "/support.php";
    }

    private static MaterialDialog openSupport(MainActivity main, String name, String email, String message) {
        PlaylistsTest.drawer(main, 6);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.name)).setText(name);
        ((EditText) dialog.getCustomView().findViewById(R.id.email)).setText(email);
        ((EditText) dialog.getCustomView().findViewById(R.id.message)).setText(message);
        return dialog;
    }

    private static String message(MaterialDialog dialog) {
        return ((EditText) dialog.getCustomView().findViewById(R.id.message)).getText().toString();
    }

    /** Taps Send and waits for the toast that ends the sending. */
    private static String send(MaterialDialog dialog) throws InterruptedException {
        // Counting toasts before the tap lets the loop notice a new toast even if its text matches
        // an earlier one.
        int toasts = ShadowToast.shownToastCount();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // 1000 rounds of 10 ms allow about ten seconds. Each round idles the main looper so work
        // posted back by the sending runs. If no toast comes, the latest older toast is returned
        // and the caller's assertion fails.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            Screens.idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aFilledFormIsPostedAndTheDialogCloses() throws Exception {
        String url = System.getProperty("support.url");
        // Without -Dsupport.url a local server is started, and only then is the printed output
        // compared.
        if (url == null) {
            url = startServer();
        }
        MainActivity main = Screens.launch(false);
        SharedHelper.getSharedPreferences().setSupportUrl(url);
        // The message mixes a non-ASCII letter with +, = and &, so the output check shows whether
        // encoding survives the post.
        MaterialDialog dialog = openSupport(main, "Ann Lee", "ann@example.com", "Ça marche? 1+1=2 & more");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 capture because the server runs in this JVM and prints
        // there. The finally block restores it even if send throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        String toast;
        try {
            toast = send(dialog);
        } finally {
            System.setOut(out);
        }
        assertEquals(main.getString(R.string.message_sended), toast);
        assertFalse(dialog.isShowing());
        // An empty message field after a successful send shows the form was reset.
        assertEquals("", message(dialog));
        if (server != null) {
            assertEquals("name: Ann Lee\nemail: ann@example.com\nmessage: Ça marche? 1+1=2 & more\n", printed.toString("UTF-8"));
        }
    }

    @Test
    public void fieldsAreCheckedInOrderAndNothingIsSent() throws Exception {
        MainActivity main = Screens.launch(false);
        // All three fields start invalid. Each round fixes one earlier field before tapping, so
        // round 0 hits the empty name, round 1 the bad email and round 2 the empty message.
        MaterialDialog dialog = openSupport(main, "", "not an address", "");
        int[] toasts = {R.string.check_name, R.string.check_email, R.string.check_message};
        for (int i = 0; i < toasts.length; i++) {
            if (i == 1) {
                ((EditText) dialog.getCustomView().findViewById(R.id.name)).setText("Ann");
            } else if (i == 2) {
                ((EditText) dialog.getCustomView().findViewById(R.id.email)).setText("ann@example.com");
            }
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            Screens.idle();
            assertEquals(main.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // No "sending" progress dialog came up over the form.
            assertSame(dialog, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void anErrorAnswerNoServerOrNoNetworkKeepTheDialog() throws Exception {
        MainActivity main = Screens.launch(false);
        String url = startServer();
        // A path the server does not serve gives an error answer from a server that is running.
        SharedHelper.getSharedPreferences().setSupportUrl(url.replace("support.php", "missing.php"));
        assertKept(main, R.string.error);
        server.stop(0);
        // With the server stopped, the next send reaches a closed port. Setting the field to null
        // keeps stopServer from stopping it again.
        server = null;
        SharedHelper.getSharedPreferences().setSupportUrl(url);
        assertKept(main, R.string.error);
        // With no active network the expected toast changes from error to check_inet.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertKept(main, R.string.check_inet);
    }

    private static void assertKept(MainActivity main, int toast) throws InterruptedException {
        MaterialDialog dialog = openSupport(main, "Ann", "ann@example.com", "Hello");
        assertEquals(main.getString(toast), send(dialog));
        assertTrue(dialog.isShowing());
        assertEquals("Hello", message(dialog));
        // Dismissing the dialog lets the next call's getLatestDialog find the new dialog, not this
        // one.
        dialog.dismiss();
    }
}
