/*
 * Tests the subnet calculator and the IP converter through their views, opened with
 * MainActivityTest.open. Spinner positions are the prefix minus one, so position 19 means /20. The
 * checked results are the range, the host count, the wildcard, and the address split into network
 * bits, host bits and mask. Further tests cover parsing, saving to activity preferences on pause,
 * activity results, and converter errors shown as toasts.
 */
package com.ixvinix.networktools.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvinix.networktools.MainActivity;
import com.ixvinix.networktools.MainActivityTest;
import com.ixvinix.networktools.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    private Activity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Idles so that work posted by the click, such as a recompute, has run before anything is
     * read.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selection listeners fire through the looper, so the idle is needed before the other spinner
     * or the results are read.
     */
    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int selected(int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItemPosition();
    }

    private void assertResults(String range, String hosts, String wildcard, String net, String host, String mask) {
        assertEquals(range, text(R.id.address_range));
        assertEquals(hosts, text(R.id.maximum_addresses));
        assertEquals(wildcard, text(R.id.wildcard));
        assertEquals(net, text(R.id.ip_binary_network));
        assertEquals(host, text(R.id.ip_binary_host));
        assertEquals(mask, text(R.id.ip_binary_netmask));
    }

    @Test
    public void subnetCalculatorComputesTheNetworkOfAnAddress() {
        activity = MainActivityTest.open(R.id.menu_subnet);
        type(R.id.ipaddress, "192.168.10.77");
        select(R.id.bitlength, 19);
        click(R.id.calculate);
        // Picking a prefix moves the mask spinner to the same position.
        assertEquals(19, selected(R.id.subnetmask));
        assertResults("192.168.0.0 - 192.168.15.255", "4094", "0.0.15.255",
                "11000000.10101000.0000", "1010.01001101", "11111111.11111111.11110000.00000000");
    }

    @Test
    public void prefixEdgesAndTheMaskSpinnerKeepTheBitsInStep() {
        activity = MainActivityTest.open(R.id.menu_subnet);
        type(R.id.ipaddress, "192.168.10.77");
        // The selection alone recomputes, without pressing calculate.
        select(R.id.subnetmask, 0);
        assertEquals(0, selected(R.id.bitlength));
        // At /1 the network keeps only the top bit, and the host count is 2^31 − 2 = 2147483646.
        assertResults("128.0.0.0 - 255.255.255.255", "2147483646", "127.255.255.255",
                "1", "1000000.10101000.00001010.01001101", "10000000.00000000.00000000.00000000");
        select(R.id.subnetmask, 30);
        assertEquals(30, selected(R.id.bitlength));
        // At /31 there are 2^1 − 2 = 0 usable hosts, and the range covers .76 and .77.
        assertResults("192.168.10.76 - 192.168.10.77", "0", "0.0.0.1",
                "11000000.10101000.00001010.0100110", "1", "11111111.11111111.11111111.11111110");
        select(R.id.bitlength, 31);
        assertEquals(31, selected(R.id.subnetmask));
        // At /32 no host bits remain, so the host text is empty and the count stays at 0.
        assertResults("192.168.10.77 - 192.168.10.77", "0", "0.0.0.0",
                "11000000.10101000.00001010.01001101", "", "11111111.11111111.11111111.11111111");
    }

    @Test
    public void badAddressShowsTheErrorAndResetClearsTheScreen() {
        activity = MainActivityTest.open(R.id.menu_subnet);
        type(R.id.ipaddress, "192.168.10.77");
        select(R.id.bitlength, 19);
        // Typed after a valid /20 result, so the error must also blank that earlier result.
        type(R.id.ipaddress, "192.168.10");
        click(R.id.calculate);
        // The error text appears in the range field and every other result is cleared.
        assertResults(activity.getString(R.string.err_bad_ip), "", "", "", "", "");

        click(R.id.reset);
        assertEquals("", text(R.id.ipaddress));
        // Reset returns both spinners to position 23, which is /24.
        assertEquals(23, selected(R.id.bitlength));
        assertEquals(23, selected(R.id.subnetmask));
        assertResults("", "", "", "", "", "");
    }

    @Test
    public void parseAddressRejectsWhatIsNotADottedQuad() throws Exception {
        // Too few octets, an empty octet, too many octets, and one above 255.
        for (String bad : new String[] {"1.2.3", "1..2.3", "1.2.3.4.5", "1.2.3.256"}) {
            try {
                SubnetCalcFragment.parseAddress(bad);
                fail(bad);
            } catch (Exception expected) {
                // rejected
            }
        }
        // Leading zeros are read as decimal: 010 is 10, not octal 8, which gives 0x0a000001.
        assertEquals(0x0a000001, SubnetCalcFragment.parseAddress("010.0.0.1"));
    }

    @Test
    public void addressAndPrefixAreSavedOnPauseAndRestoredOnTheNextScreen() {
        // Built directly, the activity opens on the subnet screen because of onCreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        type(R.id.ipaddress, "10.1.2.3");
        select(R.id.bitlength, 15);
        controller.pause();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("10.1.2.3", prefs.getString("CurrentIP", null));
        // The preference holds the prefix, which is one more than the position: position 15 is
        // stored as 16.
        assertEquals(16, prefs.getInt("CurrentBits", 0));

        controller.resume();
        shadowOf(activity).clickMenuItem(R.id.menu_subnet);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10.1.2.3", text(R.id.ipaddress));
        assertEquals(15, selected(R.id.bitlength));
        assertEquals("10.1.0.0 - 10.1.255.255", text(R.id.address_range));
    }

    @Test
    public void activityResultsFillTheAddressOrRestoreAndRecompute() {
        activity = MainActivityTest.open(R.id.menu_subnet);
        SubnetCalcFragment fragment = (SubnetCalcFragment) ((MainActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.container);
        // Request 1 with an IP extra fills the field but computes nothing.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("IP", "172.16.5.4"));
        assertEquals("172.16.5.4", text(R.id.ipaddress));
        assertEquals("", text(R.id.address_range));

        type(R.id.ipaddress, "8.8.8.8");
        fragment.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://ip")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("172.16.5.4", text(R.id.ipaddress));
        assertEquals("172.16.5.0 - 172.16.5.255", text(R.id.address_range));
    }

    @Test
    public void converterTurnsEachFormIntoTheOtherTwo() {
        activity = MainActivityTest.open(R.id.menu_converter);
        type(R.id.converter_ipaddress, "192.168.1.1");
        activity.findViewById(R.id.convertdec).performClick();
        // The two fields this click fills must each have been given an animation.
        assertNotNull(activity.findViewById(R.id.ipbinary).getAnimation());
        assertNotNull(activity.findViewById(R.id.iphex).getAnimation());
        assertEquals("11000000.10101000.00000001.00000001", text(R.id.ipbinary));
        // Hex comes out as two lower-case digits per octet.
        assertEquals("c0.a8.01.01", text(R.id.iphex));

        type(R.id.ipbinary, "00001010.00000000.00000000.11111111");
        click(R.id.convertbin);
        assertEquals("10.0.0.255", text(R.id.converter_ipaddress));
        assertEquals("0a.00.00.ff", text(R.id.iphex));

        // Upper-case hex input is accepted as well.
        type(R.id.iphex, "AC.10.FE.01");
        click(R.id.converthex);
        assertEquals("172.16.254.1", text(R.id.converter_ipaddress));
        assertEquals("10101100.00010000.11111110.00000001", text(R.id.ipbinary));
    }

    @Test
    public void converterToastsOnABlankFieldAndOnTextThatDoesNotParse() {
        activity = MainActivityTest.open(R.id.menu_converter);
        // Blank hex, a decimal octet over 255, binary without four dotted groups, and non-hex
        // digits.
        String[] texts = {"", "300.1.1.1", "1100", "zz.00.00.00"};
        int[][] fieldAndButton = {{R.id.iphex, R.id.converthex}, {R.id.converter_ipaddress, R.id.convertdec},
                {R.id.ipbinary, R.id.convertbin}, {R.id.iphex, R.id.converthex}};
        for (int i = 0; i < texts.length; i++) {
            type(fieldAndButton[i][0], texts[i]);
            // Counted before each click, so exactly one new toast is required for each bad input.
            int shown = ShadowToast.shownToastCount();
            click(fieldAndButton[i][1]);
            assertEquals(texts[i], shown + 1, ShadowToast.shownToastCount());
            assertEquals(activity.getString(R.string.err_bad_ip), ShadowToast.getTextOfLatestToast());
        }
    }
}
