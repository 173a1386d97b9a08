/*
 * Shows the live signal strength of one chosen Wi-Fi access point as a rotating needle, text
 * fields and optional tones. The list button starts a scan, registers scanReceiver and opens a
 * dialog of results. Picking a row copies that scan result into the shared fields and sets
 * isTracking. While tracking, each later broadcast rebuilds entries, finds the chosen row again by
 * its text and refreshes level. Separately, run redraws the gauge from those fields and reposts
 * itself on handler every second; onCreateView and onResume start it, and onPause and
 * onDestroyView cancel it.
 */
package com.ixvinix.networktools.signalmeter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixvinix.networktools.pro.R;
import com.ixvinix.networktools.ui.effects.TextEffects;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so the fragment itself is the one callback posted to handler, which lets
 * removeCallbacks(this) cancel it.
 */
public class SignalMeterFragment extends Fragment implements Runnable {

    WifiManager wifiManager;
   public int selectedIndex;
    /**
     * Signal level in dBm as read from ScanResult, negative for a real reading; 0 means no signal
     * and makes run pause the tones.
     */
    int level;
    /**
     * selectedEntry holds the display text of the picked row and is the key for finding that
     * access point again in each new scan, since positions can shift.
     */
    String ssid,bssid,selectedEntry,capabilities;
    int frequency;
    private Handler handler;
    private ListView accessPointList;

    TextView ssidText,strengthText,macText,frequencyText;

    ImageView needleView;

    public boolean isTracking;

    /** Set while the list button's scan receiver is registered, whether or not a pick followed. */
    boolean receiverRegistered;

    MediaPlayer fullSound,mediumSound,lowSound,ultraLowSound;

    public boolean soundEnabled;

    Button soundButton,listButton;

    /**
     * Backing list handed to each WifiScanAdapter the list button creates; the receiver appends
     * one AccessPoint per listed scan result.
     */
    final ArrayList<AccessPoint> accessPoints = new ArrayList<>();

    private List<ScanResult> scanResults;
    ScanResult selectedScanResult;
    ScanResult clickedResult;

    AccessPoint accessPoint;
    WifiScanAdapter adapter;

    /**
     * Needle pivot, recomputed from the measured size on every run.
     */
    int pivotX,pivotY;

    /**
     * One display text per listed scan result, built in scan order, so an index into it is also
     * used as an index into scanResults.
     */
    private ArrayList <String> entries = new ArrayList<>();




    /**
     * Empties the list, asks for a scan and registers scanReceiver for scan-result and Wi-Fi state
     * broadcasts; results arrive later through onReceive, not here.
     */
    private void startWifiScan() {
        Log.d("SCANWIFI","Scanwifi");
        adapter.clear();
        entries.clear();
        wifiManager.startScan();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction("resultsUpdated");
        intentFilter.addAction("networkInfo");

        // Marking receiverRegistered lets onDestroyView know it must unregister.
        getActivity().registerReceiver(scanReceiver,intentFilter);
        receiverRegistered = true;
        Toast.makeText(getContext(), R.string.scanningaccesspoints,Toast.LENGTH_SHORT).show();

    }

    BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.clear();
            entries.clear();
            scanResults = wifiManager.getScanResults();

            for (ScanResult scanResult : scanResults) {
                // Rows are added only on Android M or later, where ScanResult has channelWidth.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String channelWidthString = "";

                    // Widths other than 20, 40 and 80 MHz leave the text empty.
                    if (scanResult.channelWidth == ScanResult.CHANNEL_WIDTH_20MHZ)
                        channelWidthString = "20";

                    else if (scanResult.channelWidth == ScanResult.CHANNEL_WIDTH_40MHZ)
                        channelWidthString = "40";

                    else if (scanResult.channelWidth == ScanResult.CHANNEL_WIDTH_80MHZ)
                        channelWidthString = "80";

                    // Band label from the frequency in MHz: 2437 gives 2.4 and 5180 gives 5.
                    double freq = scanResult.frequency <= 2500 ? 2.4 : 5;

                    accessPoint = new AccessPoint(scanResult.SSID,scanResult.BSSID
                            ,scanResult.capabilities,scanResult.frequency
                            ,channelWidthString,scanResult.BSSID);
                    accessPoints.add(accessPoint);

                    // The text ends with the BSSID, so two access points with the same name still
                    // give distinct entries.
                    entries.add("SSID  : " + scanResult.SSID + "\n" + "Band : " + freq + " Ghz" + "    Ch." + "Width" + " : " + channelWidthString + " Mhz" + "\n"  + "Mac : " + scanResult.BSSID);
                }
                adapter.notifyDataSetChanged();

            }



            // An empty selectedEntry, as set in onCreateView and onPause, never matches, because
            // every entry starts with the SSID label.
            selectedIndex = entries.indexOf(selectedEntry);

            if (isTracking) {
                // -1 means the access point is missing from this scan; level 0 makes run pause the
                // tones and return the needle to 0.
                if (selectedIndex == -1) {
                    Toast.makeText(getContext(), R.string.signalost, Toast.LENGTH_SHORT).show();
                    level = 0;
                }

                else {

                    // The same index works in scanResults only because entries was built from it
                    // in order.
                    level = scanResults.get(selectedIndex).level;
                    ssid = scanResults.get(selectedIndex).SSID;
                    frequency = scanResults.get(selectedIndex).frequency;
                    bssid = scanResults.get(selectedIndex).BSSID;

                }
                }

            }


    };
    /**
     * onPause unregisters the receiver while tracking. A list closed without a pick leaves it
     * registered until here. The players made in onCreateView are released here.
     */
    @Override
    public void onDestroyView() {
        Log.d("ONDESTROYVIEW","ONDESTROYVIEW");

        super.onDestroyView();
            if (receiverRegistered) {
                getActivity().unregisterReceiver(scanReceiver);
                receiverRegistered = false;
                isTracking = false;
            }
            fullSound.release();
            mediumSound.release();
            lowSound.release();
            ultraLowSound.release();
            Log.d("ONDESTROYVIEW","MP RELEASE");
            handler.removeCallbacks(this);
        }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ONPAUSE","ONPAUSE");

        // Resets the tracked values so a resumed fragment shows no stale access point; the empty
        // selectedEntry stops later broadcasts from matching a row.
        frequency=0;
        ssid="null";
        bssid="null";
        selectedEntry = "";


        if (adapter != null)
        adapter.clear();
        entries.clear();

        // Only a completed pick sets isTracking, so only then is the receiver unregistered here.
        if (isTracking) {
            getActivity().unregisterReceiver(scanReceiver);
            receiverRegistered = false;
            isTracking = false;
            Log.d("ONDESTROYVIEW","MP RELEASE");
            handler.removeCallbacks(this);
        }

        // Stops the once-a-second redraw; onResume restarts it by calling run.
        cancelScheduledRun();


    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ONRESUME","CALLED ON RESUME");
        // Starting from 0 keeps the tones silent until a fresh reading arrives.
        level = 0;
        // Redraws at once; run then reposts itself.
        run();
    }

    @Override
    public void onStart() {
        Log.d("ONSTART","CALLED ON START");

        super.onStart();
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.signal_meter2, container, false);

        selectedEntry = "";
        // Each player is created once per view and released in onDestroyView; run starts them on
        // each tick.
        ultraLowSound =  MediaPlayer.create(getContext(),R.raw.ultralow);
        lowSound =  MediaPlayer.create(getContext(),R.raw.low);
        mediumSound = MediaPlayer.create(getContext(),R.raw.medium);
        fullSound =  MediaPlayer.create(getContext(),R.raw.full);

        soundEnabled = true;


        needleView = rootView.findViewById(R.id.velona);
        soundButton = rootView.findViewById(R.id.soundBtn);

        listButton = rootView.findViewById(R.id.listbutton);


        handler = new Handler();

        ssidText = rootView.findViewById(R.id.SSIDText);
        strengthText = rootView.findViewById(R.id.strenght);
        macText = rootView.findViewById(R.id.MacAddressText);
        frequencyText = rootView.findViewById(R.id.FrequencyText);



        // The pivot sits at the horizontal centre, half the width above the bottom edge: a 100 x
        // 300 view turns around (50, 250). Before layout the measured sizes can be 0, which is why
        // run recomputes them.
        pivotX = needleView.getMeasuredWidth() / 2;
        pivotY = needleView.getMeasuredHeight() - needleView.getMeasuredWidth() / 2;

        needleView.setPivotX(pivotX);
        needleView.setPivotY(pivotY);


        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(rootView.getContext(), R.string.wifiisdisabled, Toast.LENGTH_LONG).show();
            wifiManager.setWifiEnabled(true);
        }

        // Starts the redraw loop for this view.
        run();

        // Only flips the flag and label; run reads soundEnabled on its next tick.
        soundButton.setOnClickListener(view -> {
            if (soundEnabled) {
                soundEnabled = false;
                soundButton.setText(R.string.enablesound);
            } else {
                soundEnabled = true;
                soundButton.setText(R.string.disablesound);
            }

        });
        listButton.setOnClickListener(view -> {

            // Adds an AccessPoint built from the current tracked fields, with the BSSID passed as
            // both channel width and MAC.
            accessPoint = new AccessPoint(ssid,bssid,capabilities,frequency,bssid,bssid);
            accessPoints.add(accessPoint);

            adapter = new WifiScanAdapter(rootView.getContext(),R.layout.signal_meter,accessPoints);
            // The dialog starts empty until scanReceiver fills it.
            adapter.clear();
            startWifiScan();

            LayoutInflater adbInflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View eltView = adbInflater.inflate(R.layout.scanlist_signalmeter, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            builder.setTitle("Available Access Points");

            accessPointList = (ListView) eltView.findViewById(R.id.List);

            accessPointList.setAdapter(adapter);

            builder.setView(eltView);



            final AlertDialog dialog = builder.create();

            // The position indexes both scanResults and entries, so the pick relies on the
            // receiver having built entries in scan order.
            accessPointList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    selectedIndex = position;
                    selectedEntry =  entries.get(position);
                    ssid = scanResults.get(position).SSID;
                    bssid = scanResults.get(position).BSSID;
                    capabilities = scanResults.get(position).capabilities;
                    frequency = scanResults.get(position).frequency;
                    clickedResult = scanResults.get(position);
                    level = scanResults.get(position).level;
                    selectedScanResult = scanResults.get(position);


                    // From here on, each broadcast refreshes level for this entry.
                    isTracking  = true;



                    // The receiver stays registered after the dialog closes, so tracking
                    // continues.
                    dialog.cancel();


                }
            });
            dialog.show();


        });

        return rootView;
    }

    void cancelScheduledRun() {
        handler.removeCallbacks(this);
    }

    /**
     * Cancelling first keeps at most one pending run on the handler, even when run is also called
     * directly from onCreateView or onResume.
     */
    private void scheduleRun(int delayMillis) {
        cancelScheduledRun();
        handler.postDelayed(this, delayMillis);
    }


    
    /**
     * Redraws from the shared fields and reposts itself, so the display trails the latest
     * broadcast by up to a second.
     */
    @Override
    public void run() {

        pivotX = needleView.getMeasuredWidth() / 2;
        pivotY = needleView.getMeasuredHeight() - needleView.getMeasuredWidth() / 2;

        needleView.setPivotX(pivotX);
        needleView.setPivotY(pivotY);


            Log.d("SCAN1212","RUN");
        // isAdded guards getString, which needs an attached fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAdded()){
           ssidText.setText(getString(R.string.SMSSID) + ssid);
           macText.setText("Mac Address : \n" + bssid);
           frequencyText.setText(getString(R.string.FREqSignalmeter) + frequency + " Mhz");
           strengthText.setText(String.valueOf(level));
            Log.d("Signal",String.valueOf(level));
            if (TextEffects.enabled)
            TextEffects.apply(strengthText);

           // Rotation in degrees is twice the level: -50 dBm turns the needle to -100 degrees, and
           // 0 leaves it upright.
           needleView.animate().rotation(level * 2).setDuration(100);


            if (soundEnabled) {

                // Tone bands by dBm: -1 to -39 full, -40 to -60 medium, -60 to -75 low, -75 to -95
                // ultralow. For example, -50 starts only the medium tone, and readings below -95
                // start none.
                if ((level >= -39) & (level <= -1))
                    fullSound.start();

                if ((level <= -40) & (level >= -60))
                    mediumSound.start();

                if ((level <= -60) & (level >= -75))
                    lowSound.start();

                if ((level <= -75) & (level >= -95))
                    ultraLowSound.start();

                // Level 0 is the no-signal value, so it pauses any tone that is still playing.
                if (level == 0) {
                    if (fullSound.isPlaying())
                        fullSound.pause();

                    if (mediumSound.isPlaying())
                        mediumSound.pause();

                    if (lowSound.isPlaying())
                        lowSound.pause();

                    if (ultraLowSound.isPlaying())
                        ultraLowSound.pause();
                }


            }
        }

        // Reposts even when not added; only onPause or onDestroyView removes the callback.
        scheduleRun(1000);
    }
}
