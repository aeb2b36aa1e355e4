/*
 * Stand-in for the Umeng social SDK's WeChat handler: it keeps the link and titles a share of its
 * platform carries.
 */
package com.umeng.socialize.controller;

public class UMWXHandler {

    final String contentUrl;
    String title;

    UMWXHandler(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setWXTitle(String title) {
        this.title = title;
    }

    public void setCircleTitle(String title) {
        this.title = title;
    }
}
