/*
 * Reacts only to the SMS Retriever broadcast: when its status is SUCCESS it takes the first run of
 * six digits in the message and passes it to the listener once, and in every other case it returns
 * without a call.
 */
package com.calravel.smartup.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravel.smartup.listener.SmsBroadcastReceiverListener;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever broadcast and hands the 6-digit code in the message to the listener.
 * Registered at run time by LoginActivity.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    private final SmsBroadcastReceiverListener listener;

    public SmsBroadcastReceiver(SmsBroadcastReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null)
            return;
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // A timeout (no SMS within five minutes) leaves the code to be typed.
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
            // find() takes the first six consecutive digits anywhere, so "1234567" yields
            // "123456"; a null message is matched as empty and leads to no call.
            Matcher matcher = Pattern.compile("\\d{6}").matcher(message == null ? "" : message);
            if (matcher.find())
                listener.onSmsReceived(matcher.group());
        }
    }
}
