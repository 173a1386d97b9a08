/*
 * Renders a list of Wi-Fi scan results as a pipe-separated text table: one header line, then one
 * row per result in list order, each ending in the platform line separator. buildTable writes the
 * header and passes a shared StringBuilder to RowFormatter, which IterableUtils.forEach runs once
 * per result. The label given to the constructor fills the Time Stamp column of every row.
 */
package com.ixvinix.networktools.export;

import com.ixvinix.networktools.wifi.model.ScanDetails;
import com.ixvinix.networktools.wifi.model.WifiScanResult;

import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.IterableUtils;

import java.util.List;
import java.util.Locale;

public class WifiScanExporter {
    private final List<WifiScanResult> results;
    private final String label;

    public WifiScanExporter(List<WifiScanResult> results, String label) {
        this.results = results;
        this.label = label;
    }

    public String buildTable() {
        StringBuilder sb = new StringBuilder();
        String header = "Time Stamp|SSID|BSSID|Strength|Primary Channel|Primary Frequency|Center Channel|Center Frequency|Width (Range)|Distance|802.11mc|Security%n";
        // Locale.ENGLISH keeps number formatting independent of the device locale; the header goes
        // through format only so that %n becomes the line separator.
        sb.append(String.format(Locale.ENGLISH, header));
        IterableUtils.forEach(results, new RowFormatter(label, sb));
        return sb.toString();
    }

    private class RowFormatter implements Closure<WifiScanResult> {
        private final StringBuilder builder;
        private final String label;

        private RowFormatter(String label, StringBuilder builder) {
            this.builder = builder;
            this.label = label;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void execute(WifiScanResult result) {
            // Has twelve fields, matching the header. The level gets a dBm suffix, the frequencies
            // and width get a MHz suffix, and the width is followed by its start and end
            // frequencies in parentheses.
            String row = "%s|%s|%s|%ddBm|%d|%d%s|%d|%d%s|%d%s (%d - %d)|%s|%s|%s%n";
            ScanDetails d = result.getScanDetails();
            builder.append(String.format(Locale.ENGLISH, row, label, result.getSsid(), result.getBssid(), d.getLevel(),
                    d.getPrimaryChannel().getChannel(), d.getPrimaryFrequency(), "MHz", d.getCenterChannel().getChannel(), d.getCenterFrequency(), "MHz",
                    d.getWidth().getWidthMhz(), "MHz", d.getStartFrequency(), d.getEndFrequency(), d.getDistance(), d.is80211mc(), result.getSecurity()));
        }
    }
}
