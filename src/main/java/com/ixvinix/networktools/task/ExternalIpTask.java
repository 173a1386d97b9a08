/*
 * Fetches the device's public IP address off the main thread and delivers it to a callback on the
 * main thread. doInBackground sends one GET request and returns either the trimmed response body
 * or a fixed message. onPostExecute passes that string on. The callback is held weakly, so if it
 * has already been collected when the result arrives, the result is dropped.
 */
package com.ixvinix.networktools.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.ixvinix.networktools.callback.IpCallback;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ExternalIpTask extends AsyncTask<Void, Void, String> {

  private final WeakReference<IpCallback> callbackRef;

  public ExternalIpTask(IpCallback callback) {
    callbackRef = new WeakReference<>(callback);
  }

  @Override
  @SuppressLint("NewApi")
  protected String doInBackground(Void... params) {
    OkHttpClient client = new OkHttpClient();

    Request.Builder builder = new Request.Builder();
    builder.url("https://public-ip-api.appspot.com/");
    Request request = builder.build();

    // Execute the request; a successful response body holds the external IP.
    try (Response response = client.newCall(request).execute()) {
      if (response.isSuccessful()) {
        return response.body().string().trim();
      }
    } catch (IOException ex) {
      // Ignore.
    }

    // A non-2xx status and an IOException both end here, so the callback receives this text in
    // place of an address.
    return "Couldn't get your external IP";
  }

  @Override
  protected void onPostExecute(String result) {
    IpCallback callback = callbackRef.get();
    if (callback != null) {
      callback.onExternalIp(result);
    }
  }
}
