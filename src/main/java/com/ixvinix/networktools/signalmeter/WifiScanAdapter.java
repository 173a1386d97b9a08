/*
 * Turns AccessPoint items into rows of the access point list. Each getView call inflates a row
 * from the given layout, fills in SSID, BSSID, frequency and channel width from the item at that
 * position, and picks a band icon from the frequency.
 */
package com.ixvinix.networktools.signalmeter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvinix.networktools.pro.R;

import java.util.ArrayList;

public  class WifiScanAdapter extends ArrayAdapter<AccessPoint> {

    private Context context;
    private int layoutResId;

    /**
     * Holds the icon view of the most recently built row; each getView call overwrites it.
     */
    TextView bandIcon;

    /**
     * entries goes straight to ArrayAdapter, which answers getItem from it.
     */
    public WifiScanAdapter(Context context, int layoutResId, ArrayList entries) {
        super(context, layoutResId,entries);
        this.context = context;
        this.layoutResId = layoutResId;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String bssid,ssid,capabilites,macAddress,channelWidth;
        int frequency;

        ssid = getItem(position).getSsid();
        bssid = getItem(position).getBssid();
        capabilites = getItem(position).getCapabilities();
        frequency = getItem(position).getFrequency();
        macAddress = getItem(position).getMacAddress();
        channelWidth = getItem(position).getChannelWidth();



        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call, and convertView is not reused.
        View view = inflater.inflate(layoutResId, parent, false);

        TextView ssidText = view.findViewById(R.id.ssid);
        TextView bssidText = view.findViewById(R.id.bssid);
        TextView frequencyText = view.findViewById(R.id.freng);
        TextView channelWidthText = view.findViewById(R.id.mhz);
        bandIcon = view.findViewById(R.id.bandicon);


        // Up to 3000 MHz counts as 2 GHz, so 2412 gets the 2 GHz icon and 5745 the 5 GHz icon.
        if (frequency <= 3000)
            bandIcon.setBackgroundResource(R.drawable.icon_2ghz);
        else
            bandIcon.setBackgroundResource(R.drawable.icon_5ghz);



        ssidText.setText(ssid);
        bssidText.setText(bssid);
        frequencyText.setText(String.valueOf(frequency));
        // The width is shown as given, so it is empty for widths the fragment did not map.
        channelWidthText.setText(channelWidth);






        return view;

    }

}
