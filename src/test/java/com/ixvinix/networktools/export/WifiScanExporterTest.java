/*
 * Checks the exporter's pipe-separated table for two scan results, and the channel rule for 2484
 * MHz.
 */
package com.ixvinix.networktools.export;

import static org.junit.Assert.assertEquals;

import com.ixvinix.networktools.wifi.model.ChannelWidth;
import com.ixvinix.networktools.wifi.model.ScanDetails;
import com.ixvinix.networktools.wifi.model.WifiChannel;
import com.ixvinix.networktools.wifi.model.WifiScanResult;

import org.junit.Test;

import java.util.Arrays;

public class WifiScanExporterTest {

    @Test
    public void tableHasTheHeaderAndOneRowPerResult() {
        WifiScanResult home = new WifiScanResult("home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]",
                new ScanDetails(-50, 2412, 2412, ChannelWidth.MHZ_20, false));
        WifiScanResult office = new WifiScanResult("office", "66:77:88:99:aa:bb", "[WPA3-SAE]",
                new ScanDetails(-70, 5200, 5210, ChannelWidth.MHZ_40, true));
        String n = System.lineSeparator();
        // Rows use the given time text verbatim and the platform line separator. The office values
        // are derived as follows: channel (5200 − 5000) / 5 = 40, centre channel 42, range 5210 ±
        // 20, and distance 10^((27.55 − 74.32 + 70) / 20) ≈ 14.5 m.
        assertEquals("Time Stamp|SSID|BSSID|Strength|Primary Channel|Primary Frequency|Center Channel|Center Frequency|Width (Range)|Distance|802.11mc|Security" + n
                        + "12:00|home|00:11:22:33:44:55|-50dBm|1|2412MHz|1|2412MHz|20MHz (2402 - 2422)|~3.1m|false|[WPA2-PSK-CCMP]" + n
                        + "12:00|office|66:77:88:99:aa:bb|-70dBm|40|5200MHz|42|5210MHz|40MHz (5190 - 5230)|~14.5m|true|[WPA3-SAE]" + n,
                new WifiScanExporter(Arrays.asList(home, office), "12:00").buildTable());
    }

    @Test
    public void channel14IsOffTheFiveMegahertzStep() {
        // The 2.4 GHz formula would give (2484 − 2407) / 5 = 15 instead.
        assertEquals(14, new WifiChannel(2484).getChannel());
    }
}
