/*
 * Runs the signal meter against ShadowWifiManager scan results for two access points. One is at
 * 2437 MHz, 40 MHz wide and -50 dBm; the other is at 5180 MHz, 80 MHz wide and -70 dBm. Each test
 * opens the screen, lists the access points in a dialog and picks one, then advances the main
 * looper a second at a time before reading the tracked values. Checks cover the list rows, the
 * tracked texts, the needle and tones, losing a network, the sound switch, and that leaving the
 * screen or cancelling the list leaves no loop, receiver or player behind.
 */
package com.ixvinix.networktools.signalmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvinix.networktools.MainActivity;
import com.ixvinix.networktools.MainActivityTest;
import com.ixvinix.networktools.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SignalMeterTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from fresh ScanResults and a
     * fresh application's Wi-Fi service.
     */
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    private final ScanResult home = accessPoint("home", "00:11:22:33:44:55", 2437, ScanResult.CHANNEL_WIDTH_40MHZ, -50);
    private final ScanResult office = accessPoint("office", "66:77:88:99:aa:bb", 5180, ScanResult.CHANNEL_WIDTH_80MHZ, -70);
    private MainActivity activity;
    private SignalMeterFragment meter;
    private ListView list;

    private static ScanResult accessPoint(String ssid, String bssid, int frequency, int width, int level) {
        // Public fields are filled one by one; every access point gets the same WPA2 capability
        // text.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        result.frequency = frequency;
        result.channelWidth = width;
        result.level = level;
        return result;
    }

    @Before
    public void tonesPlayAndTwoAccessPointsAreInRange() {
        // Every media source reports a 10-second length, so the meter's tone players can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        // These become the results of every scan until a test replaces them.
        shadowOf(wifi).setScanResults(Arrays.asList(home, office));
    }

    private void openAndList() {
        activity = MainActivityTest.open(R.id.menu_signal);
        meter = (SignalMeterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        activity.findViewById(R.id.listbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list lives in the dialog, not the activity, so it is found through the latest
        // dialog.
        list = ShadowDialog.getLatestDialog().findViewById(R.id.List);
    }

    private void second() {
        // Advances the main looper's clock by a second, running whatever the meter posted for that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listedAccessPointIsTrackedWithNeedleAndTone() {
        openAndList();
        assertEquals(activity.getString(R.string.scanningaccesspoints), ShadowToast.getTextOfLatestToast());
        assertEquals("Available Access Points", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(2, list.getAdapter().getCount());
        // Rows are built straight from the adapter, so they can be read without laying out the
        // list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("home", text(row, R.id.ssid));
        assertEquals("00:11:22:33:44:55", text(row, R.id.bssid));
        assertEquals("2437", text(row, R.id.freng));
        // The width text follows the ScanResult width constant: 40 here, 80 for the 5 GHz row.
        assertEquals("40", text(row, R.id.mhz));
        // The band icon follows the frequency: 2437 MHz gets the 2 GHz icon, 5180 MHz the 5 GHz
        // one.
        assertEquals(R.drawable.icon_2ghz, shadowOf(row.findViewById(R.id.bandicon).getBackground()).getCreatedFromResId());
        row = list.getAdapter().getView(1, null, list);
        assertEquals("80", text(row, R.id.mhz));
        assertEquals(R.drawable.icon_5ghz, shadowOf(row.findViewById(R.id.bandicon).getBackground()).getCreatedFromResId());

        shadowOf(list).performItemClick(0);
        second();
        // A further 200 ms must pass before the list dialog is checked as closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View screen = activity.getWindow().getDecorView();
        assertEquals("SSID : home", text(screen, R.id.SSIDText));
        assertEquals("Mac Address : \n00:11:22:33:44:55", text(screen, R.id.MacAddressText));
        assertEquals("Frequency : 2437 Mhz", text(screen, R.id.FrequencyText));
        assertEquals("-50", text(screen, R.id.strenght));
        // At -50 dBm the needle sits at -100 degrees, and the medium tone plays rather than the
        // low one.
        assertEquals(-100f, activity.findViewById(R.id.velona).getRotation(), 0f);
        assertTrue(meter.mediumSound.isPlaying());
        assertFalse(meter.lowSound.isPlaying());
    }

    @Test
    public void aLaterScanWithoutTheNetworkLosesTheSignal() {
        openAndList();
        shadowOf(list).performItemClick(1);
        second();
        // Tracking the -70 dBm network plays the low tone instead.
        assertTrue(meter.lowSound.isPlaying());

        shadowOf(wifi).setScanResults(Arrays.asList(home));
        // The next scan no longer contains the tracked network; the broadcast is handled on the
        // looper and must toast the loss.
        wifi.startScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.signalost), ShadowToast.getTextOfLatestToast());
        second();
        // A second later the strength reads 0 and the low tone has stopped.
        assertEquals("0", text(activity.getWindow().getDecorView(), R.id.strenght));
        assertFalse(meter.lowSound.isPlaying());
    }

    @Test
    public void soundButtonSwitchesTheTonesOffAndOn() {
        openAndList();
        TextView sound = activity.findViewById(R.id.soundBtn);
        // Sound is switched off before any pick, so tracking then plays nothing.
        sound.performClick();
        assertEquals(activity.getString(R.string.enablesound), sound.getText().toString());
        shadowOf(list).performItemClick(0);
        second();
        assertFalse(meter.mediumSound.isPlaying());

        sound.performClick();
        assertEquals(activity.getString(R.string.disablesound), sound.getText().toString());
        // Switching sound back on takes effect at the next refresh, one second later.
        second();
        assertTrue(meter.mediumSound.isPlaying());
    }

    @Test
    public void leavingTheScreenStopsTrackingAndTheLoop() {
        openAndList();
        shadowOf(list).performItemClick(0);
        second();
        shadowOf(activity).clickMenuItem(R.id.menu_converter);
        shadowOf(Looper.getMainLooper()).idle();
        // Logs tagged SCAN1212 count the meter's runs; none may be added over five more seconds.
        int runs = ShadowLog.getLogsForTag("SCAN1212").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(runs, ShadowLog.getLogsForTag("SCAN1212").size());
        assertFalse(meter.isTracking);
        // The scan-results receiver must be unregistered, and the full-strength player released,
        // which leaves its shadow in the END state.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(meter.fullSound).getState());
    }

    @Test
    public void aListClosedWithoutAPickLeavesNoReceiverBehind() {
        openAndList();
        // Cancelling the list without a pick must still let the receiver go once the screen is
        // left.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(activity).clickMenuItem(R.id.menu_converter);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    @Test
    public void wifiOffWhenTheScreenOpensIsToasted() {
        // Wi-Fi is off before the screen opens, so opening the screen itself must toast.
        wifi.setWifiEnabled(false);
        MainActivityTest.open(R.id.menu_signal);
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.wifiisdisabled)));
    }
}
