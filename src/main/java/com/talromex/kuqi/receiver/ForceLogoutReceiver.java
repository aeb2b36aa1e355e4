/*
 * Broadcast receiver that restarts the app through SystemUtils.restart for every broadcast it
 * gets, ignoring the intent's action and extras.
 */
package com.talromex.kuqi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talromex.kuqi.utils.SystemUtils;

public class ForceLogoutReceiver extends BroadcastReceiver {

    public static final String ACTION_FORCE_LOGOUT = "com.talromex.mway.xjmusic.ACTION_FORCE_LOGOUT";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SystemUtils.restart(context);
    }
}
