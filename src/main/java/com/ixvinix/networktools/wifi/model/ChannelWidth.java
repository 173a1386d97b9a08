/*
 * Maps each reported channel width to its size in MHz, which ScanDetails halves to find a
 * channel's frequency edges.
 */
package com.ixvinix.networktools.wifi.model;

/**
 * Channel widths a Wi-Fi scan reports.
 */
public enum ChannelWidth {
    MHZ_20(20), MHZ_40(40), MHZ_80(80), MHZ_160(160);

    private final int widthMhz;

    ChannelWidth(int widthMhz) {
        this.widthMhz = widthMhz;
    }

    public int getWidthMhz() { return widthMhz; }
}
