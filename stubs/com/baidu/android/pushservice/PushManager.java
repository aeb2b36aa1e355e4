/*
 * Stand-in for the Baidu push SDK: no push server is reached, so no message ever arrives.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    private PushManager() {
    }

    public static void startWork(Context context, int loginType, String apiKey) {
    }

    /**
     * This stub drops the builder, whereas Baidu's SDK keeps it as the notification style for id.
     */
    public static void setNotificationBuilder(Context context, int id,
            CustomPushNotificationBuilder builder) {
    }
}
