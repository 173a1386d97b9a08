/*
 * Immutable bundle of one access point's radio readings that works out channels, frequency edges
 * and an estimated distance on each call, with nothing cached.
 */
package com.ixvinix.networktools.wifi.model;

import java.util.Locale;

/**
 * Radio details of one scan result: level in dBm, primary and center frequency in MHz, channel
 * width and whether the access point answers 802.11mc ranging.
 */
public class ScanDetails {
    private final int level, primaryFrequency, centerFrequency;
    private final ChannelWidth width;
    private final boolean is80211mc;

    public ScanDetails(int level, int primaryFrequency, int centerFrequency, ChannelWidth width, boolean is80211mc) {
        this.level = level;
        this.primaryFrequency = primaryFrequency;
        this.centerFrequency = centerFrequency;
        this.width = width;
        this.is80211mc = is80211mc;
    }

    public int getLevel() { return level; }
    public int getPrimaryFrequency() { return primaryFrequency; }
    public int getCenterFrequency() { return centerFrequency; }
    public ChannelWidth getWidth() { return width; }
    public boolean is80211mc() { return is80211mc; }

    public WifiChannel getPrimaryChannel() { return new WifiChannel(primaryFrequency); }
    public WifiChannel getCenterChannel() { return new WifiChannel(centerFrequency); }

    /**
     * Adds half the width on either side of the centre: 5210 MHz at 40 MHz wide spans 5190 to
     * 5230, and every width is even, so no rounding occurs.
     */
    public int getStartFrequency() { return centerFrequency - width.getWidthMhz() / 2; }
    public int getEndFrequency() { return centerFrequency + width.getWidthMhz() / 2; }

    /**
     * Free-space path loss: the distance in metres at which the level is reached on the primary
     * frequency.
     */
    public String getDistance() {
        // Solves free-space path loss for distance, using the level's magnitude as the loss: 2412
        // MHz at -50 dBm gives (27.55 - 67.65 + 50) / 20 ≈ 0.495, so 10^0.495 ≈ 3.1 m.
        double exponent = (27.55 - 20 * Math.log10(primaryFrequency) + Math.abs(level)) / 20.0;
        return String.format(Locale.ENGLISH, "~%.1fm", Math.pow(10, exponent));
    }
}
