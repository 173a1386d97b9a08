package com.ixvinix.networktools.whois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import stubs.WhoisServer;

@RunWith(RobolectricTestRunner.class)
public class WhoisTest {
    private static final String NO_CONNECTION = "No connection to Internet or unknown domain name";
    private MainActivity activity;

    /** Types the domain, clicks Check, and waits until the worker thread has closed the progress dialog. */
    private String check(String domain) {
        activity = MainActivityTest.open(R.id.menu_whois);
        ((TextView) activity.findViewById(R.id.editTextDomain)).setText(domain);
        activity.findViewById(R.id.checkdomain).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        long end = SystemClock.uptimeMillis() + 10_000;
        do {
            Thread.yield();
            shadowOf(Looper.getMainLooper()).idle();
        } while (progress.isShowing() && SystemClock.uptimeMillis() < end);
        assertFalse(progress.isShowing());
        return ((TextView) activity.findViewById(R.id.resulttext)).getText().toString();
    }

    @Test
    public void domainInTheDataShowsRegistryThenRegistrarRecord() throws Exception {
        try (WhoisServer registry = new WhoisServer("whois.internic.net");
             WhoisServer registrar = new WhoisServer("whois.registrar.example")) {
            String shown = check("example.com");
            assertTrue(shown, shown.startsWith("   Domain Name: EXAMPLE.COM\n"));
            assertTrue(shown, shown.contains("Registrar WHOIS Server: whois.registrar.example\n"));
            assertTrue(shown, shown.indexOf("Name Server: NS2.EXAMPLE.COM\n") < shown.indexOf("Registrant Organization: Example Holdings\n"));
            assertTrue(shown, shown.endsWith("Admin Email: hostmaster@example.com\n"));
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
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void nameNotInTheDataShowsNoMatchAndNoRegistrar() throws Exception {
        try (WhoisServer registry = new WhoisServer("whois.internic.net")) {
            assertEquals("No match for \"UNKNOWN.EXAMPLE\".\n", check("unknown.example"));
            assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void serversNotRunningMeanNoConnection() {
        assertEquals("", check("example.com"));
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
    }
}
