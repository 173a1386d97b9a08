/*
 * Runs whois lookups from the whois screen against local servers bound to the registry and
 * registrar host names, or against raw sockets that accept and then cut the connection. A lookup
 * shows a progress dialog while a worker thread queries the registry and then the registrar the
 * registry names, and it closes the dialog when done. start and finish split this so that a test
 * can act on a socket in the middle of a lookup. Toast texts tell the failures apart: no server at
 * all versus a connection reset.
 */
package com.ixvinix.networktools.whois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.ixvinix.networktools.MainActivity;
import com.ixvinix.networktools.MainActivityTest;
import com.ixvinix.networktools.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import stubs.WhoisServer;

@RunWith(RobolectricTestRunner.class)
public class WhoisTest {
    private static final String NO_CONNECTION = "No connection to Internet or unknown domain name";
    private static final String UNABLE = "Unable to resolve domain or there is no internet connectivity";
    private MainActivity activity;

    /** Types the domain and clicks Check, on the whois screen already open or on a new one. */
    private Dialog start(String domain) {
        // Opened once per test, so a second lookup in the same test reuses the screen, and its
        // toasts add to the same count.
        if (activity == null)
            activity = MainActivityTest.open(R.id.menu_whois);
        ((TextView) activity.findViewById(R.id.editTextDomain)).setText(domain);
        activity.findViewById(R.id.checkdomain).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog must be showing straight after the click, since the query runs on a worker
        // thread.
        assertTrue(progress.isShowing());
        return progress;
    }

    /** Waits until the worker thread has closed the progress dialog. */
    private String finish(Dialog progress) {
        long end = SystemClock.uptimeMillis() + 10_000;
        do {
            // Gives the worker thread a chance to run, then lets the main looper handle what it
            // posted, such as closing the dialog and setting the result.
            Thread.yield();
            shadowOf(Looper.getMainLooper()).idle();
        } while (progress.isShowing() && SystemClock.uptimeMillis() < end);
        assertFalse(progress.isShowing());
        return ((TextView) activity.findViewById(R.id.resulttext)).getText().toString();
    }

    private String check(String domain) {
        return finish(start(domain));
    }

    /** Listens on the host's whois port, in place of its server. */
    private static ServerSocket port43(String host) throws IOException {
        // Port 43 with a backlog of one, on whatever address the host name resolves to.
        return new ServerSocket(43, 1, InetAddress.getByName(host));
    }

    /** Takes the app's connection, reads the start of its query and resets the connection. */
    private static void cutOff(ServerSocket server) throws IOException {
        try (Socket client = server.accept()) {
            // Reading one byte makes sure the query has started arriving before the connection is
            // cut.
            client.getInputStream().read();
            // A zero linger time makes close send a reset instead of an orderly end, so the app's
            // read fails with an error.
            client.setSoLinger(true, 0);
        }
    }

    @Test
    public void domainInTheDataShowsRegistryThenRegistrarRecord() throws Exception {
        try (WhoisServer registry = new WhoisServer("whois.internic.net");
             WhoisServer registrar = new WhoisServer("whois.registrar.example")) {
            String shown = check("example.com");
            // The registry record comes first, with its Registrar WHOIS Server line pointing at
            // the second server; the registrar fields follow it.
            assertTrue(shown, shown.startsWith("   Domain Name: EXAMPLE.COM\n"));
            assertTrue(shown, shown.contains("Registrar WHOIS Server: whois.registrar.example\n"));
            assertTrue(shown, shown.indexOf("Name Server: NS2.EXAMPLE.COM\n") < shown.indexOf("Registrant Organization: Example Holdings\n"));
            assertTrue(shown, shown.endsWith("Admin Email: hostmaster@example.com\n"));
            // Legal notices and blank lines must be stripped from both records.
            for (String notice : new String[] {"NOTICE", "TERMS", "registrar's sponsorship", "By submitting", "\n\n"})
                assertFalse(notice, shown.contains(notice));
        }
    }

    @Test
    public void emptyFieldAsksForADomain() {
        activity = MainActivityTest.open(R.id.menu_whois);
        activity.findViewById(R.id.checkdomain).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please type a domain name", ShadowToast.getTextOfLatestToast());
        // No progress dialog is ever shown for an empty field.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void nameNotInTheDataShowsNoMatchAndNoRegistrar() throws Exception {
        try (WhoisServer registry = new WhoisServer("whois.internic.net")) {
            // The registry's no-match answer is shown, yet the toast is the same as when there is
            // no connection.
            assertEquals("No match for \"UNKNOWN.EXAMPLE\".\n", check("unknown.example"));
            assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aQueryCutOffAfterConnectingEndsTheLookupWithAToast() throws Exception {
        try (ServerSocket registry = port43("whois.internic.net")) {
            Dialog progress = start("example.com");
            cutOff(registry);
            // A reset at the registry leaves the result empty and gives the unable-to-resolve
            // toast.
            assertEquals("", finish(progress));
            assertEquals(UNABLE, ShadowToast.getTextOfLatestToast());
        }
        try (WhoisServer registry = new WhoisServer("whois.internic.net");
             ServerSocket registrar = port43("whois.registrar.example")) {
            Dialog progress = start("example.com");
            cutOff(registrar);
            String shown = finish(progress);
            // A reset at the registrar keeps the registry record, which ends at its last name
            // server line.
            assertTrue(shown, shown.endsWith("Name Server: NS2.EXAMPLE.COM\n"));
            // Toasts add up within the test: one from each lookup that was cut off.
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals(UNABLE, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void leavingTheScreenDuringALookupStopsItsThreadAndNotTheMainOne() throws Exception {
        try (ServerSocket registry = port43("whois.internic.net")) {
            start("example.com");
            WhoisFragment screen = (WhoisFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
            AtomicReference<Throwable> crash = new AtomicReference<>();
            // Records any exception the lookup thread throws, so the test can see it.
            screen.thread.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
            // The connection is accepted but never answered, so the worker is blocked reading when
            // the screen is left.
            try (Socket client = registry.accept()) {
                shadowOf(activity).clickMenuItem(R.id.menu_converter);
                shadowOf(Looper.getMainLooper()).idle();
                // Leaving must stop the worker without interrupting the main thread; interrupted()
                // also clears that flag.
                assertFalse(Thread.interrupted());
            }
            // Closing the accepted socket at the end of the block above unblocks the worker if it
            // is still reading.
            screen.thread.join(10_000);
            assertNull(crash.get());
        }
    }

    @Test
    public void serversNotRunningMeanNoConnection() {
        // With nothing listening on either host, the result stays empty and the no-connection
        // toast is shown.
        assertEquals("", check("example.com"));
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
    }
}
