/*
 * Runs a two-step WHOIS lookup for the domain the user types. The button handler starts a
 * background thread running queryDomain, then shows a modal progress dialog. queryDomain asks a
 * fixed server, takes the last word beginning "whois." as the referral server, strips known notice
 * lines, shows the reply, and then calls queryRegistrar on the same thread. queryRegistrar queries
 * that server and appends its cleaned reply. The two queries share whoisServer and the input
 * field. Every view and dialog update is posted with runOnUiThread, and the thread checks its
 * interrupt flag (set by onDestroy) after each network call before touching the UI.
 */
package com.ixvinix.networktools.whois;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixvinix.networktools.pro.R;

import org.apache.commons.net.whois.WhoisClient;

import java.io.IOException;
import java.util.Arrays;

public class WhoisFragment extends Fragment {
    EditText domainInput;
    Button checkButton;
    TextView resultText;
    /**
     * queryDomain writes this and queryRegistrar reads it; it is reset to empty before each scan
     * and stays empty if no word matches.
     */
    public String whoisServer = "";
    /**
     * Replaced on each click; lookup paths close it with cancel() from the UI thread.
     */
    protected ProgressDialog progressDialog;
    /** The lookup thread that the check button starts last. */
    Thread thread;
    /**
     * Runs on the lookup thread. It uses the domain text as read at the start of the call.
     */
    private void queryDomain(){

        final String domain = domainInput.getText().toString();

        // getCurrentFocus() can return null; the resulting exception is only printed, so the
        // lookup still goes ahead.
        try
        {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        WhoisClient whois = new WhoisClient();
        String result=null;

        try {
            // On a connect failure, the catch posts a dialog cancel and a toast, then execution
            // continues to the isConnected check below, which takes its not-connected branch.
            whois.connect("whois.internic.net", WhoisClient.DEFAULT_PORT); //connect to the InterNIC whois server
        } catch (IOException e) {
            e.printStackTrace();
            if (Thread.currentThread().isInterrupted())
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "No connection to Internet or unknown domain name", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }

        if (!whois.isConnected()) { //not connected
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "No connection to Internet or unknown domain name", Toast.LENGTH_SHORT).show();
                }
            });
        } else {

            try {
                // On IOException result stays null, so the check below disconnects and returns.
                result = whois.query(domain);
            } catch (IOException e) {
                e.printStackTrace();
                if (!Thread.currentThread().isInterrupted()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            Toast.makeText(getContext(), "Unable to resolve domain or there is no internet connectivity", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            // A failed query, or a screen left meanwhile, ends the lookup here.
            if (result == null || Thread.currentThread().isInterrupted()) {
                try {
                    whois.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            Log.d("tophre", result);

            whoisServer = "";
            // Words are split only on single spaces and the last match wins. The word taken from
            // "Registrar WHOIS Server: whois.example.com" followed by a line break keeps that
            // break; queryRegistrar trims it.
            for (String word : result.split(" ")){ //go thru the result word by word
                if (word.toLowerCase().startsWith("whois.")){ //if some whois. string is found, this is the next whois address
                    whoisServer = word; //save the address
                    Log.d("tophre", whoisServer + "ok");
                }
            }

            System.out.println(result);
            Log.d("tophre2", result + "    ok");

            // Each line that starts with one of the listed prefixes (case-sensitive) is set to
            // empty. The join below then drops it.
            String[] str=result.split(System.getProperty("line.separator"));
            for (int i=0;i<str.length;i++){
                if (str[i].startsWith("NOTICE:")){
                    str[i]="";
                }
                if (str[i].startsWith("registrar's sponsorship")){
                    str[i]="";
                }
                if (str[i].startsWith("currently set to")){
                    str[i]="";
                }
                if (str[i].startsWith("date of the domain")){
                    str[i]="";
                }
                if (str[i].startsWith("registrar.  Users")){
                    str[i]="";
                }
                if (str[i].startsWith("view the registrar's")){
                    str[i]="";
                }
                if (str[i].startsWith("TERMS OF USE")){
                    str[i]="";
                }
                if (str[i].startsWith("database through")){
                    str[i]="";
                }
                if (str[i].startsWith("automated except")){
                    str[i]="";
                }
                if (str[i].startsWith("modify existing")){
                    str[i]="";
                }
                if (str[i].startsWith("Services' (\"VeriSign\")")){
                    str[i]="";
                }
                if (str[i].startsWith("information purposes")){
                    str[i]="";
                }
                if (str[i].startsWith("about or related")){
                    str[i]="";
                }
                if (str[i].startsWith("guarantee its")){
                    str[i]="";
                }
                if (str[i].startsWith("by the following")){
                    str[i]="";
                }
                if (str[i].startsWith("for lawful purposes")){
                    str[i]="";
                }
                if (str[i].startsWith("to: (1)")){
                    str[i]="";
                }
                if (str[i].startsWith("unsolicited,")){
                    str[i]="";
                }
                if (str[i].startsWith("or facsimile; ")){
                    str[i]="";
                }
                if (str[i].startsWith("that apply to")){
                    str[i]="";
                }
                if (str[i].startsWith("repackaging, dissemination")){
                    str[i]="";
                }
                if (str[i].startsWith("prohibited without")){
                    str[i]="";
                }
                if (str[i].startsWith("use electronic")){
                    str[i]="";
                }
                if (str[i].startsWith("query the Whois")){
                    str[i]="";
                }
                if (str[i].startsWith("domain names or")){
                    str[i]="";
                }
                if (str[i].startsWith("to restrict your")){
                    str[i]="";
                }
                if (str[i].startsWith("operational stability")){
                    str[i]="";
                }
                if (str[i].startsWith("Whois database for")){
                    str[i]="";
                }
                if (str[i].startsWith("reserves the right")){
                    str[i]="";
                }
            }

            // Keeps only non-empty lines, which also drops blank lines that were in the reply
            // itself. Every kept line gets a separator, so the text ends with one.
            StringBuilder nonblank= new StringBuilder("");
            for (String s :str){
                if (!s.equals("")){
                    nonblank.append(s);
                    nonblank.append(System.getProperty("line.separator"));
                }
            }
            final String text = nonblank.toString();
            // setText replaces any earlier result; the registrar reply is appended to this text
            // later.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultText.setText(text);
                    resultText.setMovementMethod(new ScrollingMovementMethod());
                }
            });

            try {
                whois.disconnect(); //disconnect
            } catch (IOException e) {
                e.printStackTrace();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();
                    }
                });
            }

            // result is non-null at this point because of the earlier return, so this path goes on
            // to queryRegistrar on the same lookup thread.
            if (result == null)
                Toast.makeText(getContext(), "Unable to resolve domain or there is no internet connectivity", Toast.LENGTH_SHORT).show();
            else
                queryRegistrar();
        }
    }

    /**
     * Only the thread from the latest click is interrupted; threads from earlier clicks keep
     * running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lookup thread stops after its current network call and leaves the views alone.
        if (thread != null)
            thread.interrupt();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState){

        // The three view fields are assigned here, before any click can start a lookup that reads
        // them.
        View v= inflater.inflate(R.layout.domainwhois, container, false);
        domainInput =(EditText) v.findViewById(R.id.editTextDomain);
        checkButton=(Button) v.findViewById(R.id.checkdomain);
        resultText=(TextView) v.findViewById(R.id.resulttext);

        // setThreadPolicy applies to the calling thread, which is the main thread here. It does
        // not apply to the lookup thread.
        StrictMode.ThreadPolicy policy=new
                StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String domain = domainInput.getText().toString();
                // Only an empty string is rejected; whitespace-only text goes on to a lookup.
                if (domain.isEmpty()){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Please type a domain name", Toast.LENGTH_SHORT).show();
                        }
                    });
                }else {
                    // Each click starts a new thread and overwrites the thread field.
                    thread=new Thread(){
                        @Override
                        public void run() {
                            queryDomain();
                        }
                    };
                    thread.start();
                    progressDialog = new ProgressDialog(getContext(),R.style.NewDialog);
                    // Not cancelable by the user, so the dialog closes only through the cancel()
                    // calls posted from the lookup paths.
                    progressDialog.setCancelable(false);
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
                    progressDialog.setTitle("Gathering info.... Please wait");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                }
            }
        });

        return v;
    }



    /**
     * Second step, called by queryDomain on the lookup thread once the first reply has been shown.
     * It reads the domain from the input field again instead of taking it as a parameter.
     */
    public void queryRegistrar(){

        String domain;
        domain = domainInput.getText().toString();
        // trim removes the line break that a matched word can carry; whoisServer is empty if the
        // first reply had no "whois." word.
        String server = whoisServer.trim();
        WhoisClient whois=new WhoisClient(); //and query the whois server found in the first answer

        try {
            // On failure the catch posts a dialog cancel, and the not-connected branch below then
            // adds a toast.
            whois.connect(server, WhoisClient.DEFAULT_PORT); //connect to the registrar's whois server
        } catch (IOException e) {
            e.printStackTrace();
            if (Thread.currentThread().isInterrupted())
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                }
            });
        }
        String result=null; //again query domain
        if (!whois.isConnected()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "No connection to Internet or unknown domain name", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            try {
                result = whois.query(domain);
            } catch (IOException e) {
                e.printStackTrace();
                if (!Thread.currentThread().isInterrupted()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            Toast.makeText(getContext(), "Unable to resolve domain or there is no internet connectivity", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            // Disconnects before the result check, so the connection is closed whether the query
            // succeeded or not.
            try {
                whois.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (result == null || Thread.currentThread().isInterrupted())
                return;
            System.out.println(result);
            // Same filtering as in queryDomain, with a prefix list that matches the registrar's
            // notice text; one prefix has a leading space so it catches the indented form of a
            // line.
            String[] str=result.split(System.getProperty("line.separator"));
            for (int i=0;i<str.length;i++){
                if (str[i].startsWith("NOTICE:")){
                    str[i]="";
                }
                if (str[i].startsWith("automated, electronic")){
                    str[i]="";
                }
                if (str[i].startsWith("The Data in the CSC WHOIS")){
                    str[i]="";
                }
                if (str[i].startsWith("and to assist persons")){
                    str[i]="";
                }
                if (str[i].startsWith("CSC does not")){
                    str[i]="";
                }
                if (str[i].startsWith("By submitting a WHOIS")){
                    str[i]="";
                }
                if (str[i].startsWith("you agree that")){
                    str[i]="";
                }
                if (str[i].startsWith("will you use this")){
                    str[i]="";
                }
                if (str[i].startsWith("commercial advertising")){
                    str[i]="";
                }
                if (str[i].startsWith("or facsimile; or")){
                    str[i]="";
                }
                if (str[i].startsWith("CSC reserves the ")){
                    str[i]="";
                }
                if (str[i].startsWith(" CSC reserves the right")){
                    str[i]="";
                }
            }
            Log.d("tophre3",""+ Arrays.toString(str));
            StringBuilder nonblank= new StringBuilder("");
            for (String s :str){
                if (!s.equals("")){
                    nonblank.append(s);
                    nonblank.append(System.getProperty("line.separator"));
                }
            }
            final String text = nonblank.toString();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // append puts the registrar reply after the first reply, and cancel() here
                    // ends the dialog on the success path.
                    resultText.append(text);
                    resultText.setMovementMethod(new ScrollingMovementMethod());
                    progressDialog.cancel();
                }
            });
        }
    }

}
