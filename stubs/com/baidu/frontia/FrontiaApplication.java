/*
 * Stand-in for the Baidu Frontia SDK: there is no vendor service to initialise.
 */
package com.baidu.frontia;

import android.content.Context;

public class FrontiaApplication {

    private FrontiaApplication() {
    }

    public static void initFrontiaApplication(Context context) {
    }
}
