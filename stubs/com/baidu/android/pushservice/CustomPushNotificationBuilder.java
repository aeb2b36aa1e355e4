/*
 * Stand-in for the Baidu push SDK's notification style; with no push server it shows nothing.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class CustomPushNotificationBuilder {

    /**
     * The ids are ignored in this stub, whereas Baidu's builder lays out its notification from
     * them.
     */
    public CustomPushNotificationBuilder(Context context, int layoutId, int iconId, int titleId,
            int textId) {
    }

    public void setNotificationFlags(int flags) {
    }

    public void setNotificationDefaults(int defaults) {
    }

    public void setStatusbarIcon(int icon) {
    }

    public void setLayoutDrawable(int drawable) {
    }
}
