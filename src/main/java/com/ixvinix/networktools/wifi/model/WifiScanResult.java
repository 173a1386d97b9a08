/*
 * Immutable pairing of an access point's SSID, BSSID and capability text with the ScanDetails that
 * hold all its radio values; nothing is checked, so null fields pass through unchanged.
 */
package com.ixvinix.networktools.wifi.model;

/**
 * One access point of a Wi-Fi scan: its names, security text and the radio details.
 */
public class WifiScanResult {
    private final String ssid, bssid, security;
    private final ScanDetails scanDetails;

    public WifiScanResult(String ssid, String bssid, String security, ScanDetails scanDetails) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.security = security;
        this.scanDetails = scanDetails;
    }

    public String getSsid() { return ssid; }
    public String getBssid() { return bssid; }
    public String getSecurity() { return security; }
    public ScanDetails getScanDetails() { return scanDetails; }
}
