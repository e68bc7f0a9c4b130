/*
 * Callback that delivers a code string taken from a received SMS.
 */
package com.calravel.smartup.listener;

public interface SmsBroadcastReceiverListener {
    void onSmsReceived(String code);
}
