/*
 * Single-method hook through which the external IP text reaches its screen.
 */
package com.ixvinix.networktools.callback;

/**
 * Receives the result of ExternalIpTask on the UI thread: the external IP, or the task's failure
 * text.
 */
public interface IpCallback {
    void onExternalIp(String result);
}
