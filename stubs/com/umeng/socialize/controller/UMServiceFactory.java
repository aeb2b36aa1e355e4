/*
 * Stand-in for the Umeng social SDK's UMServiceFactory (the vendor SDK is not served by any
 * registry). Only the members the app calls.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {

    private UMServiceFactory() {
    }

    public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
        return new UMSocialService();
    }
}
