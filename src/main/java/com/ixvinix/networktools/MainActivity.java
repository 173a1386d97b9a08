/*
 * Hosts the app's single content area. On a fresh start it shows the subnet calculator and starts
 * an ExternalIpTask, whose result comes back through onExternalIp into the top text line. After
 * that, each options-menu pick swaps one fragment into the container. The Wake-on-LAN item instead
 * opens a dialog whose button passes the typed MAC and target to a WakeOnLanTask.
 */
package com.ixvinix.networktools;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvinix.networktools.calculator.IpConverterFragment;
import com.ixvinix.networktools.calculator.SubnetCalcFragment;
import com.ixvinix.networktools.callback.IpCallback;
import com.ixvinix.networktools.pro.R;
import com.ixvinix.networktools.signalmeter.SignalMeterFragment;
import com.ixvinix.networktools.task.ExternalIpTask;
import com.ixvinix.networktools.task.WakeOnLanTask;
import com.ixvinix.networktools.whois.WhoisFragment;

/**
 * The app's start: shows the external IP above one screen at a time, picked from the options
 * menu, which also sends Wake-on-LAN.
 */
public class MainActivity extends FragmentActivity implements IpCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start: after recreation the fragment manager has already restored the
        // last screen, and a replace here would discard it.
        if (savedInstanceState == null)
            show(new SubnetCalcFragment());
        // Runs on every creation, recreation included, so the IP line is fetched again each time;
        // the answer or the failure text arrives in onExternalIp.
        new ExternalIpTask(this).execute();
    }

    @Override
    public void onExternalIp(String result) {
        ((TextView) findViewById(R.id.external_ip)).setText(result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_subnet)
            show(new SubnetCalcFragment());
        else if (id == R.id.menu_converter)
            show(new IpConverterFragment());
        else if (id == R.id.menu_signal)
            show(new SignalMeterFragment());
        else if (id == R.id.menu_whois)
            show(new WhoisFragment());
        else if (id == R.id.menu_wol)
            showWakeOnLan();
        else
            return super.onOptionsItemSelected(item);
        // Only the ids handled above reach this line; true marks the item as consumed.
        return true;
    }

    private void show(Fragment fragment) {
        // No back-stack entry is added, so Back does not return to the previous screen; the commit
        // itself runs later on the main looper.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void showWakeOnLan() {
        // Inflated without a parent because setView below gives the form its place in the dialog.
        View form = getLayoutInflater().inflate(R.layout.wake_on_lan, null);
        EditText mac = form.findViewById(R.id.mac_address);
        EditText address = form.findViewById(R.id.target_address);
        // The fields are read when the button is pressed, not when the dialog is built, so the
        // task gets whatever was typed last; checking the MAC and the host is left to the task.
        new AlertDialog.Builder(this)
                .setTitle(R.string.wake_on_lan)
                .setView(form)
                .setPositiveButton(R.string.wake_on_lan, (dialog, which) ->
                        new WakeOnLanTask().execute(mac.getText().toString(), address.getText().toString()))
                .show();
    }
}
