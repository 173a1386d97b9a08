/*
 * Computes IPv4 subnet details from an address field and a prefix length chosen in either of two
 * index-aligned spinners, one listing bit lengths and one listing masks. updateResults does the
 * work: it parses the address and derives the host mask, network, broadcast, usable host count and
 * wildcard. When asked, it writes these, plus a network/host split of the binary address, into the
 * result views. Spinner listeners mirror each spinner's position onto the other and recompute.
 * currentIp and prefixBits hold the last valid input; they are saved to the activity's private
 * preferences in onPause and read back in onCreateView.
 */
package com.ixvinix.networktools.calculator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvinix.networktools.pro.R;

public class SubnetCalcFragment extends Fragment {
    private TextView ipInput;
    private String currentIp;
    /**
     * Holds the CIDR prefix length; the bit-length spinner holds prefix n at position n - 1, as
     * restoreSavedIp and onCreateView assume.
     */
    private int prefixBits;
    /**
     * Played on the address-range view each time updateResults displays results.
     */
    Animation highlightAnimation = null;

    /**
     * Given an IP address in dotted decimal, this function returns it as 32-bit int
     */
    public static int parseAddress(String address) throws Exception {
        // The split limit of 4 keeps extra dots in the last piece, so 1.2.3.4.5 yields a last
        // piece of 4.5 that fails parseInt. A trailing dot, as in 1.2.3., leaves an empty last
        // piece, which the length check rejects.
        String[] octets = address.split("\\.", 4);
        int returnAddr = 0;
        if (octets.length != 4)
            throw new Exception();

        for (String octet : octets) {
            if (octet.length() < 1)
                throw new Exception();

            int octetNum;

            try {
                // parseInt also accepts a leading sign, so +7 passes as 7, while any negative
                // value is caught by the range check below.
                octetNum = Integer.parseInt(octet);
            } catch (NumberFormatException e) {
                throw new Exception();
            }

            if (octetNum > 255 || octetNum < 0)
                throw new Exception();

            returnAddr = returnAddr << 8;
            returnAddr = returnAddr | octetNum;
        }

        return returnAddr;
    }

    /**
     * Converts a 32bit integer into a dotted decimal string
     */
    private String toDottedQuad(int ip) {
        int octet1 = (ip & 0xff000000);
        // The >> shift is arithmetic, so for a first octet of 128 or more the sign bit fills the
        // top, and the 0xff mask that follows restores the octet. Example: 0xC0A80101 masks to
        // 0xC0000000, shifts to -64, then masks to 192.
        octet1 = octet1 >> 24;
        octet1 = octet1 & 0xff;

        int octet2 = (ip & 0xff0000);
        octet2 = octet2 >> 16;
        octet2 = octet2 & 0xff;

        int octet3 = (ip & 0xff00);
        octet3 = octet3 >> 8;
        octet3 = octet3 & 0xff;

        int octet4 = ip & 0xff;

        return String.format("%d.%d.%d.%d", octet1, octet2, octet3, octet4);
    }

    /**
     * Computes the relevant info for a given IP and Prefix bits set, if save is true pushes to text views.
     *
     * @param save Update TextViews with results
     *
     * @return False if the text in the IP edit text was invalid
     */
    private boolean updateResults(boolean save) {
        // Views are looked up through getView() on every call, so this method works only while the
        // fragment's view exists.
        TextView tvAddressRange = (TextView)getView().findViewById(R.id.address_range);
        TextView tvNetHosts = (TextView)getView().findViewById(R.id.maximum_addresses);
        TextView tvWildcard = (TextView)getView().findViewById(R.id.wildcard);
        TextView tvBinaryNetwork = (TextView)getView().findViewById(R.id.ip_binary_network);
        TextView tvBinaryHost = (TextView)getView().findViewById(R.id.ip_binary_host);
        TextView tvBinaryMask = (TextView)getView().findViewById(R.id.ip_binary_netmask);
        Spinner bitspinner = (Spinner)getView().findViewById(R.id.bitlength);
        Spinner maskspinner = (Spinner)getView().findViewById(R.id.subnetmask);

        String stringAddress;
        CharSequence cs = ipInput.getText();
        // A null text returns false without clearing the results, whereas a parse failure below
        // clears them first.
        if (cs == null)
            return false;

        // Parse and check the input
        stringAddress = cs.toString();
        int intAddr;
        try {
            intAddr = parseAddress(stringAddress);
        } catch (Exception e) {
            clearResults();
            return false;
        }

        // Fetch CIDR netmask prefix and parse string
        String cidrString = (String)bitspinner.getSelectedItem();
        if (cidrString == null)
            return false;

        // The first character of the selected spinner entry is skipped, and the rest is parsed as
        // the prefix length.
        int cidr = Integer.parseInt(cidrString.substring(1));

        // Compute results
        int hostmask = (1 << (32 - cidr)) - 1;
        // The host mask has the low 32 - cidr bits set, and the netmask is its complement.
        // Example: cidr 24 gives (1 << 8) - 1 = 255 and a netmask of 0xFFFFFF00; cidr 32 gives
        // host mask 0 and an all-ones netmask; cidr 1 gives 1 << 31 = Integer.MIN_VALUE, minus 1 =
        // 0x7FFFFFFF.
        int netmask = ~hostmask;

        int networkAddr = intAddr & netmask;
        int broadcastAddr = networkAddr | hostmask;

        String strNetworkAddr = toDottedQuad(networkAddr);
        String strBroadcastAddr = toDottedQuad(broadcastAddr);
        // Usable hosts exclude the network and broadcast addresses: 255 - 1 = 254 for /24. A /31
        // (host mask 1) gives 0, and the guard makes /32 give 0 instead of -1.
        int usableAddresses = (hostmask > 0) ? hostmask - 1 : 0;

        String wildcard = toDottedQuad(hostmask);
        String strBitAddress = IpConverterFragment.toDottedBinary(intAddr);
        String strBitMask = IpConverterFragment.toDottedBinary(netmask);

        // Update state
        currentIp = stringAddress;
        // State changes only after a successful parse; onPause() saves these fields.
        prefixBits = cidr;

        // Update UI with results
        if (save) {
            tvAddressRange.setText(strNetworkAddr + " - " + strBroadcastAddr);
            tvNetHosts.setText(String.format("%d", usableAddresses));
            tvWildcard.setText(wildcard);

            // Compute bit nth-bit position by skipping decimal points
            int netBitPartLength = cidr;
            if (netBitPartLength >= 24)
                netBitPartLength += 3;
            else if (netBitPartLength >= 16)
                netBitPartLength += 2;
            else if (netBitPartLength >= 8)
                netBitPartLength += 1;

            String strNet = strBitAddress.substring(0, netBitPartLength);
            String strHost = strBitAddress.substring(netBitPartLength);
            tvBinaryNetwork.setText(strNet);
            tvBinaryHost.setText(strHost);
            tvBinaryMask.setText(strBitMask);

            // Animate
            tvAddressRange.startAnimation(highlightAnimation);

            String maskSel = (String)maskspinner.getSelectedItem();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        return true;
    }

    /**
     * Clears the result text fields
     */
    private void clearResults() {
        // Blanks only the six result views; the address field, the spinners, currentIp and
        // prefixBits are left unchanged.
        TextView tvAddressRange = (TextView)getView().findViewById(R.id.address_range);
        TextView tvNetHosts = (TextView)getView().findViewById(R.id.maximum_addresses);
        TextView tvWildcard = (TextView)getView().findViewById(R.id.wildcard);
        TextView tvBinaryNetwork = (TextView)getView().findViewById(R.id.ip_binary_network);
        TextView tvBinaryHost = (TextView)getView().findViewById(R.id.ip_binary_host);
        TextView tvBinaryMask = (TextView)getView().findViewById(R.id.ip_binary_netmask);

        tvAddressRange.setText("");
        tvNetHosts.setText("");
        tvWildcard.setText("");
        tvBinaryNetwork.setText("");
        tvBinaryHost.setText("");
        tvBinaryMask.setText("");
    }

    /**
     * Syncs the bit length spinner to the subnet mask spinner
     */
    private void syncBitsFromMask() {
        Spinner bspin = (Spinner)getView().findViewById(R.id.bitlength);
        Spinner mspin = (Spinner)getView().findViewById(R.id.subnetmask);
        // Positions are copied directly, so entry i of the subnets array must describe the same
        // mask as entry i of the bitlengths array.
        bspin.setSelection(mspin.getSelectedItemPosition());
    }

    /**
     * Syncs the subnet mask spinner with the bit length spinner
     */
    private void syncMaskFromBits() {
        Spinner bspin = (Spinner)getView().findViewById(R.id.bitlength);
        Spinner mspin = (Spinner)getView().findViewById(R.id.subnetmask);
        mspin.setSelection(bspin.getSelectedItemPosition());
    }

    /**
     * Updates result text fields. If parse fails, error is raised.
     */
    private void calculate() {
        // Compute
        if (!updateResults(true)) {
            // On a parse failure updateResults has already blanked the views; the address-range
            // view then shows the error string in place of a range.
            TextView tvAddressRange = (TextView)getView().findViewById(R.id.address_range);
            tvAddressRange.setText(R.string.err_bad_ip);
        }
    }

    private void restoreSavedIp() {
        // Pushes the saved fields into the UI. Only the bit-length spinner is set; the mask
        // spinner follows through bitLengthListener when the position changes. Example: prefixBits
        // 24 selects position 23.
        ipInput.setText(this.currentIp);
        Spinner bspin = (Spinner)getView().findViewById(R.id.bitlength);
        bspin.setSelection(this.prefixBits - 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs with save false, so no results are written, but a valid address typed since the
        // last calculation is still captured into currentIp and prefixBits before saving. Invalid
        // text leaves both fields as they were.
        updateResults(false);

        // Save state
        SharedPreferences prefs = this.getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // These keys are the ones onCreateView reads back, with defaults "" and 24.
        prefEditor.putString("CurrentIP", this.currentIp);
        prefEditor.putInt("CurrentBits", this.prefixBits);
        prefEditor.apply();
    }

    /**
     * Selecting a bit length mirrors it onto the mask spinner, then recomputes and shows results;
     * when nothing is selected it only mirrors.
     */
    private AdapterView.OnItemSelectedListener bitLengthListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            syncMaskFromBits();
            updateResults(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            syncMaskFromBits();
        }
    };

    /**
     * Mirrors a mask selection onto the bit-length spinner and recomputes, the same way in the
     * opposite direction.
     */
    private AdapterView.OnItemSelectedListener subnetMaskListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            syncBitsFromMask();
            updateResults(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            syncBitsFromMask();
        }
    };

    private DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reset
            SubnetCalcFragment.this.currentIp = "";
            SubnetCalcFragment.this.prefixBits = 24;
            SubnetCalcFragment.this.restoreSavedIp();
            SubnetCalcFragment.this.clearResults();
        }
    };

    private DialogInterface.OnClickListener calculateListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            calculate();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.ipv4calc, container, false);

        // Highlight animation
        highlightAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.highlight);

        // Create adapters and spinners
        LinearLayout calcLayout = (LinearLayout)mainView.findViewById(R.id.main_outer_layout);
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Load preferences
        SharedPreferences prefs = this.getActivity().getPreferences(Context.MODE_PRIVATE);
        // Preferences are read before the spinners are populated, so the saved prefix can set
        // their initial selection below.
        currentIp = prefs.getString("CurrentIP", "");
        prefixBits = prefs.getInt("CurrentBits", 24);

        // Spinner for bitlengths
        Spinner spinner = (Spinner)mainView.findViewById(R.id.bitlength);
        ArrayAdapter<CharSequence> bitAdapter = ArrayAdapter.createFromResource(
                getContext(),
                R.array.bitlengths,
                android.R.layout.simple_spinner_item
        );

        bitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(bitAdapter);

        // Spinner for subnetmasks
        Spinner spinnerMask = (Spinner)mainView.findViewById(R.id.subnetmask);
        ArrayAdapter<CharSequence> subnetAdapter = ArrayAdapter.createFromResource(
                getContext(),
                R.array.subnets,
                android.R.layout.simple_spinner_item
        );

        subnetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMask.setAdapter(subnetAdapter);

        // Bind events
        spinner.setOnItemSelectedListener(bitLengthListener);
        spinnerMask.setOnItemSelectedListener(subnetMaskListener);

        // Select preference from last run
        spinner.setSelection(prefixBits - 1);
        // Both spinners get position prefixBits - 1 directly, e.g. 23 for the default prefix of
        // 24.
        spinnerMask.setSelection(prefixBits - 1);

        // Add calculate click handler
        Button calculateButton = (Button)mainView.findViewById(R.id.calculate);
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ensure keyboard is hidden
                Activity activity = getActivity();
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputManager.isAcceptingText())
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                calculate();
            }
        });

        // Reset
        Button resetButton = (Button)mainView.findViewById(R.id.reset);
        // Reset sets an empty address and prefix 24, pushes them into the UI through
        // restoreSavedIp and blanks the results. Preferences are written only in onPause, where
        // the empty address fails to parse, so the fields keep these reset values when saved.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ensure keyboard is hidden
                Activity activity = getActivity();
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputManager.isAcceptingText())
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Reset
                SubnetCalcFragment.this.currentIp = "";
                SubnetCalcFragment.this.prefixBits = 24;
                SubnetCalcFragment.this.restoreSavedIp();
                SubnetCalcFragment.this.clearResults();
            }
        });

        // IP address box
        ipInput = (TextView)mainView.findViewById(R.id.ipaddress);
        // With no saved address, the field keeps whatever text the layout gives it.
        if (!currentIp.equals(""))
            ipInput.setText(currentIp);

        return mainView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 with a result URI restores the saved address and prefix into the UI and
        // recalculates. Request code 1 copies the IP string extra into currentIp and the field
        // without recalculating.
        switch(requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    if (contactData == null)
                        break;

                    // Restore our state from the app
                    this.restoreSavedIp();
                    this.updateResults(true);
                }

                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    currentIp = data.getStringExtra("IP");
                    ipInput.setText(currentIp);
                }

                break;
        }
    }


}
