/*
 * The static online flag is set by onReceive and read through isOnline(); being volatile, it shows
 * the latest value to any thread.
 */
package com.rennelin.tembangkenanganmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the last answer of ConnectivityManager, taken each time the manifest's
 * CONNECTIVITY_CHANGE broadcast arrives. Until the first one, the device counts as online.
 */
public class NetworkChecker extends BroadcastReceiver {
    private static volatile boolean online = true;

    public static boolean isOnline() {
        return online;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        // A null manager or no active network counts as offline, and so does a network that is
        // present but not yet connected.
        online = info != null && info.isConnected();
    }
}
