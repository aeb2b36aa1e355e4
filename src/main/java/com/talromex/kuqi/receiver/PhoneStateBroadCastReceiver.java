/*
 * Pauses music playback when a phone call begins, whether it is an outgoing call or an incoming
 * call that starts ringing. A static flag carries across broadcasts whether the current call is
 * incoming. When an incoming call is answered, no second pause is issued, because playback was
 * already paused at ringing.
 */
package com.talromex.kuqi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;

public class PhoneStateBroadCastReceiver extends BroadcastReceiver implements IConstants {
    /**
     * Set on ringing and cleared on outgoing call or idle. It lets OFFHOOK tell an answered
     * incoming call from an outgoing one.
     */
    private static boolean mIncomingFlag = false;
    private static String mIncomingNumber = null;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            mIncomingFlag = false;
            // Pauses only when the play state equals 2; any other state is left as it is.
            if (KuQiApp.mServiceManager.getPlayState() == 2) {
                KuQiApp.mServiceManager.pause();
            }
        } else {
            // Every action other than a new outgoing call reads the current call state from
            // TelephonyManager rather than from the intent.
            TelephonyManager tManager = (TelephonyManager)context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            switch (tManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    mIncomingFlag = true;
                    if (KuQiApp.mServiceManager.getPlayState() == 2) {
                        KuQiApp.mServiceManager.pause();
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (!mIncomingFlag) {
                        if (KuQiApp.mServiceManager.getPlayState() == 2) {
                            KuQiApp.mServiceManager.pause();
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    if (mIncomingFlag) {
                        mIncomingFlag = false;
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
