/*
 * Drives MainActivity under Robolectric the way a user would. Each menu pick must put the matching
 * fragment in the container. The external IP line must show a local server's answer, or the
 * failure text once that server is gone. The Wake-on-LAN dialog must send a correct packet to a
 * local UDP listener, and bad input must pass without a crash. The other screens' tests use the
 * shared open helper.
 */
package com.ixvinix.networktools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvinix.networktools.calculator.IpConverterFragment;
import com.ixvinix.networktools.calculator.SubnetCalcFragment;
import com.ixvinix.networktools.pro.R;
import com.ixvinix.networktools.signalmeter.SignalMeterFragment;
import com.ixvinix.networktools.whois.WhoisFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import stubs.ExternalIpServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void runTasksInLineWithPlayableTones() {
        // AsyncTasks then run inline on the calling thread, so the IP and Wake-on-LAN tasks have
        // finished before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 10-second length, so the players the screens create can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    }

    /** Starts the app as a user does, then picks the menu item; the looper is idle afterwards. */
    public static MainActivity open(int menuItem) {
        // setup() takes the activity through create, start and resume, which also queues the
        // subnet screen and starts the IP task.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(menuItem);
        // The fragment replace triggered by the menu click is only committed when the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        MainActivity activity = open(R.id.menu_converter);
        assertTrue(screen(activity) instanceof IpConverterFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_signal);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof SignalMeterFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_subnet);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof SubnetCalcFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_whois);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof WhoisFragment);
    }

    @Test
    public void externalIpLineShowsTheServiceAnswerOrTheFailureText() throws Exception {
        try (ExternalIpServer server = new ExternalIpServer()) {
            // With the server up, the line must hold a loopback address, which shows that the
            // answer came from the local server.
            MainActivity activity = open(R.id.menu_subnet);
            String shown = ((TextView) activity.findViewById(R.id.external_ip)).getText().toString();
            assertTrue(shown, shown.matches("127\\.\\d+\\.\\d+\\.\\d+"));
        }
        // The server is closed by now, so the same lookup must fail and show the fixed failure
        // text.
        MainActivity activity = open(R.id.menu_subnet);
        assertEquals("Couldn't get your external IP",
                ((TextView) activity.findViewById(R.id.external_ip)).getText().toString());
    }

    @Test
    public void wakeOnLanSendsTheMagicPacketAndSwallowsAnUnknownTargetOrAShortMac() throws Exception {
        // Listens on UDP port 9 on the loopback address; the five-second timeout makes receive
        // fail instead of hanging if nothing is sent.
        try (DatagramSocket listener = new DatagramSocket(9, InetAddress.getByName("127.0.0.1"))) {
            listener.setSoTimeout(5000);
            open(R.id.menu_wol);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.mac_address)).setText("01:23:45:67:89:ab");
            ((EditText) dialog.findViewById(R.id.target_address)).setText("127.0.0.1");
            // The positive button runs WakeOnLanTask inline, so the packet is already waiting at
            // the listener.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            byte[] buffer = new byte[200];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            listener.receive(packet);
            // A magic packet is 6 bytes of 0xff followed by the MAC 16 times: 6 + 16 × 6 = 102.
            assertEquals(102, packet.getLength());
            byte[] expected = new byte[102];
            Arrays.fill(expected, 0, 6, (byte) 0xff);
            byte[] mac = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab};
            // i takes the values 6, 12, … 96, which writes the 16 copies.
            for (int i = 6; i < 102; i += 6)
                System.arraycopy(mac, 0, expected, i, 6);
            assertArrayEquals(expected, Arrays.copyOf(buffer, 102));

            // A fresh dialog: a dash-separated MAC with a host name that cannot resolve must not
            // throw.
            open(R.id.menu_wol);
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.mac_address)).setText("01-23-45-67-89-ab");
            ((EditText) dialog.findViewById(R.id.target_address)).setText("no-such-host.invalid");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            ((EditText) dialog.findViewById(R.id.mac_address)).setText("01:23:45");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
