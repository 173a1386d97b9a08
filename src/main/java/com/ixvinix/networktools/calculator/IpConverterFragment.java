/*
 * Converts an IPv4 address between three text forms (dotted decimal, dotted binary and dotted hex)
 * on a screen with three input fields and one convert button for each. Each button handler hides
 * the keyboard and rejects an empty field. It then calls the matching convertFrom method, which
 * parses that field and rewrites the other two. A value that fails to parse shows the err_bad_ip
 * toast. Decimal parsing and the int form come from SubnetCalcFragment.parseAddress, and the two
 * static formatters here are also used by SubnetCalcFragment for its binary display.
 */
package com.ixvinix.networktools.calculator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixvinix.networktools.pro.R;

public class IpConverterFragment extends Fragment {
    private EditText decimalInput;
    private EditText binaryInput;
    private EditText hexInput;
    /**
     * Holds the last dotted-decimal address produced or accepted by a conversion; onCreateView
     * overwrites this initial value with an empty string.
     */
    private String currentIp = "192.168.1.1";
    /**
     * Loaded in onCreateView and shared by all three buttons to pulse the fields a conversion has
     * just rewritten.
     */
    Animation pulseAnimation = null;

    /**
     * Converts a 32-bit integer to a dotted binary string
     */
    public static String toDottedBinary(int address) {
        // Integer conversion automatically pretends unsigned :D
        String binaryAddress = Integer.toBinaryString(address);

        // Fill with leading zeroes
        int zeroInsertions = 32 - binaryAddress.length();
        // toBinaryString drops leading zeros, and for a negative int it gives the 32-bit
        // two's-complement bits, so its result is 1 to 32 characters long. Padding brings it to
        // exactly 32 so the fixed substrings below work. Example: 1 gives "1", 31 zeros are
        // prepended, and the output is 00000000.00000000.00000000.00000001.
        for (int i = 0; i < zeroInsertions; i++) {
            binaryAddress = "0" + binaryAddress;
        }

        // Insert dots
        return binaryAddress.substring(0, 8) + "." + binaryAddress.substring(8, 16) + "." +
                binaryAddress.substring(16, 24) + "." + binaryAddress.substring(24, 32);
    }

    /**
     * Converts a 32bit ip to a dotted hex string
     */
    public static String toDottedHex(int address) {
        String hexAddress = Integer.toHexString(address);

        int zeroInsertions = 8 - hexAddress.length();
        for (int i = 0; i < zeroInsertions; i++) {
            hexAddress = "0" + hexAddress;
        }

        return hexAddress.substring(0, 2) + "." + hexAddress.substring(2, 4) + "." + hexAddress.substring(4, 6) + "." + hexAddress.substring(6, 8);
    }

    /**
     * Reads the binary field as four 8-digit groups at fixed offsets 0, 9, 18 and 27, so the
     * separators at 8, 17 and 26 may be any character and are not checked. The length test rejects
     * only text under 32 characters; text of 32 to 34 characters makes the last substring throw,
     * and the catch below turns that into the same toast.
     */
    private void convertFromBinary() {
        // Fetch IP address
        String binaryAddress = binaryInput.getText().toString().trim();

        // Check / parse IP
        if (binaryAddress.length() < 32) {
            Toast.makeText(getContext(), R.string.err_bad_ip, Toast.LENGTH_SHORT).show();
            return;
        }

        // We now have an IP address within a string of form "XXXXXXXX.XXXXXXXX.XXXXXXXX.XXXXXXXX", so parse it
        try {
            String octet1 = binaryAddress.substring(0, 8);
            String octet2 = binaryAddress.substring(9, 17);
            String octet3 = binaryAddress.substring(18, 26);
            String octet4 = binaryAddress.substring(27, 35);

            // Each 8-digit group parses in base 2 to a value from 0 to 255, e.g. 11000000 gives
            // 192; any digit other than 0 or 1 throws NumberFormatException and lands in the
            // catch.
            long ip_octet1 = Integer.parseInt(octet1, 2);
            long ip_octet2 = Integer.parseInt(octet2, 2);
            long ip_octet3 = Integer.parseInt(octet3, 2);
            long ip_octet4 = Integer.parseInt(octet4, 2);

            this.currentIp = String.valueOf(ip_octet1) + "." + String.valueOf(ip_octet2) + "." + String.valueOf(ip_octet3) + "." + String.valueOf(ip_octet4);
            decimalInput.setText(currentIp);

            // The hex field is derived by rebuilding the dotted-decimal string and reparsing it
            // with parseAddress, not from the four octet values directly.
            String hex_ip = toDottedHex(SubnetCalcFragment.parseAddress(this.currentIp));
            hexInput.setText(hex_ip);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.err_bad_ip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Full dotted-decimal validation (four pieces, each 0 to 255) comes from parseAddress. On
     * success currentIp takes the typed text as it stands, and both other fields are regenerated
     * from the same int.
     */
    private void convertFromDecimal() {
        // Fetch IP address
        String dottedDecimal = decimalInput.getText().toString().trim();

        // Check / parse IP
        int address;
        try {
            address = SubnetCalcFragment.parseAddress(dottedDecimal);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.err_bad_ip, Toast.LENGTH_SHORT).show();

            return;
        }

        currentIp = dottedDecimal;

        String binaryIP = toDottedBinary(address);
        binaryInput.setText(binaryIP);

        String hexIP = toDottedHex(address);
        hexInput.setText(hexIP);
    }

    /**
     * Works like the binary path but with 2-digit groups at offsets 0, 3, 6 and 9. The characters
     * at 2, 5 and 8 are skipped unchecked, and anything after index 11 is ignored. Example:
     * c0.a8.01.01 parses to 192, 168, 1 and 1.
     */
    private void convertFromHex() {
        // Fetch IP address
        String hexAddress = hexInput.getText().toString().trim();

        // Check / parse IP
        if (hexAddress.length() < 11) {
            Toast.makeText(getContext(), R.string.err_bad_ip, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String octet1 = hexAddress.substring(0, 2);
            String octet2 = hexAddress.substring(3, 5);
            String octet3 = hexAddress.substring(6, 8);
            String octet4 = hexAddress.substring(9, 11);

            // Base-16 parsing accepts both upper and lower case, so C0 and c0 both give 192.
            long ip_octet1 = Integer.parseInt(octet1, 16);
            long ip_octet2 = Integer.parseInt(octet2, 16);
            long ip_octet3 = Integer.parseInt(octet3, 16);
            long ip_octet4 = Integer.parseInt(octet4, 16);

            this.currentIp = String.valueOf(ip_octet1) + "." + String.valueOf(ip_octet2) + "." + String.valueOf(ip_octet3) + "." + String.valueOf(ip_octet4);
            decimalInput.setText(currentIp);

            String binary_ip = toDottedBinary(SubnetCalcFragment.parseAddress(this.currentIp));
            binaryInput.setText(binary_ip);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.err_bad_ip, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three input fields and the animation are fetched here, so the convertFrom methods
        // and the button handlers depend on onCreateView having run first.
        View mainView = inflater.inflate(R.layout.converter, container, false);

        // Pulse animation
        pulseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);

        // Fetch associated views
        decimalInput = (EditText) mainView.findViewById(R.id.converter_ipaddress);
        binaryInput = (EditText) mainView.findViewById(R.id.ipbinary);
        hexInput = (EditText) mainView.findViewById(R.id.iphex);

        currentIp = "";
        if (currentIp == null)
            currentIp = "IP";

        if (currentIp != null && currentIp.length() > 1) {
            decimalInput.setText(currentIp);
            convertFromDecimal();
        }

        // Decimal button
        Button dec_button = (Button) mainView.findViewById(R.id.convertdec);
        // Each of the three handlers keeps the same order: hide the soft keyboard, refuse an empty
        // field with the error toast, convert, then pulse the two fields that were rewritten.
        dec_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ensure keyboard is hidden
                Activity activity = getActivity();
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                // hideSoftInputFromWindow is called only when the input method reports that it is
                // accepting text.
                if (inputManager.isAcceptingText())
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (decimalInput.getText().toString().trim().length() == 0) {
                    Toast.makeText(getContext(), R.string.err_bad_ip, Toast.LENGTH_SHORT).show();
                    return;
                }

                convertFromDecimal();
                binaryInput.startAnimation(pulseAnimation);
                hexInput.startAnimation(pulseAnimation);
            }
        });

        // Binary button
        Button bin_button = (Button) mainView.findViewById(R.id.convertbin);
        bin_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ensure keyboard is hidden
                Activity activity = getActivity();
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputManager.isAcceptingText())
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (binaryInput.getText().toString().trim().length() == 0) {
                    Toast.makeText(getContext(), R.string.err_bad_ip, Toast.LENGTH_SHORT).show();
                    return;
                }

                convertFromBinary();
                decimalInput.startAnimation(pulseAnimation);
                hexInput.startAnimation(pulseAnimation);
            }
        });

        // Hex button
        Button hex_button = (Button) mainView.findViewById(R.id.converthex);
        hex_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ensure keyboard is hidden
                Activity activity = getActivity();
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputManager.isAcceptingText())
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (hexInput.getText().toString().trim().length() == 0) {
                    Toast.makeText(getContext(), R.string.err_bad_ip, Toast.LENGTH_SHORT).show();
                    return;
                }

                convertFromHex();
                decimalInput.startAnimation(pulseAnimation);
                binaryInput.startAnimation(pulseAnimation);
            }
        });

        return mainView;
    }
}
