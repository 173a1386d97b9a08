/*
 * Holds one Wi-Fi scan entry as fixed values: network name, BSSID, security capabilities,
 * frequency in MHz, channel width text and MAC address. The constructor sets them all, and the
 * getters expose them to the list adapter.
 */
package com.ixvinix.networktools.signalmeter;

public class AccessPoint {

    private String ssid,bssid,capabilities,macAddress,channelWidth;
    private int frequency;


    /**
     * The channel width comes before the MAC address here, unlike the field order.
     */
    public AccessPoint(String ssid,String bssid,String capabilities,int frequency,String channelWidth,String macaddress) {

        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        this.frequency  = frequency;
        this.macAddress = macaddress;
        this.channelWidth = channelWidth;
    }

    public String getBssid() { return bssid; }
    public String getMacAddress() {
        return macAddress;
    }
    public int getFrequency() {
        return frequency;
    }
    public String getCapabilities() { return  capabilities; }
    public String getChannelWidth() { return channelWidth; }
    public String getSsid() { return  ssid;}


}
