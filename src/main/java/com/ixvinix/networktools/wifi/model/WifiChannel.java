/*
 * Turns a frequency into a channel number with integer division, so frequencies between grid
 * points round down to the channel below.
 */
package com.ixvinix.networktools.wifi.model;

/**
 * The Wi-Fi channel of a frequency in MHz, in the 2.4 or 5 GHz band.
 */
public class WifiChannel {
    private final int frequency;

    public WifiChannel(int frequency) {
        this.frequency = frequency;
    }

    public int getChannel() {
        // Off the 5 MHz grid: the formula below would give 15.
        if (frequency == 2484)
            return 14;
        if (frequency < 3000)
            return (frequency - 2407) / 5;
        return (frequency - 5000) / 5;
    }
}
