/*
 * Stand-in for the AOSP Messaging app's SMS receiver, com.android.mms.transaction.SmsReceiver
 * (first of Honor.MMS_RECEIVER_CANDIDATES; it lives in the phone's SMS app, e.g. com.android.mms).
 * The system delivers each incoming SMS to it as an intent whose "pdus"/"format" extras hold the
 * raw message; the real one hands the intent on to its service, which writes the SMS to the inbox.
 * This one only keeps the intents it received.
 */
package com.android.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class SmsReceiver extends BroadcastReceiver {

    private static final List<Intent> RECEIVED = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (RECEIVED) {
            RECEIVED.add(intent);
        }
    }

    /** The intents received so far, oldest first. */
    public static List<Intent> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }
}
