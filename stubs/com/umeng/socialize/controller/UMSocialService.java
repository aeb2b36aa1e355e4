/*
 * Stand-in for the Umeng social SDK's UMSocialService. No vendor platform is reached: directShare
 * hands the share's title, text, link and image link to Android's share intent and reports the
 * outcome to the listener.
 */
package com.umeng.socialize.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.util.EnumMap;

public class UMSocialService {

    /** The platforms configured for this service, each with its handler. */
    public static class Config {
        private final EnumMap<SHARE_MEDIA, UMWXHandler> handlers =
                new EnumMap<SHARE_MEDIA, UMWXHandler>(SHARE_MEDIA.class);

        /**
         * Context and appId are ignored in this stub, so nothing is registered with WeChat,
         * whereas Umeng's handler needs the appId to do that.
         */
        public UMWXHandler supportWXPlatform(Context context, String appId, String contentUrl) {
            return add(SHARE_MEDIA.WEIXIN, contentUrl);
        }

        public UMWXHandler supportWXCirclePlatform(Context context, String appId, String contentUrl) {
            return add(SHARE_MEDIA.WEIXIN_CIRCLE, contentUrl);
        }

        private UMWXHandler add(SHARE_MEDIA media, String contentUrl) {
            UMWXHandler handler = new UMWXHandler(contentUrl);
            handlers.put(media, handler);
            return handler;
        }
    }

    private final Config config = new Config();
    private UMImage shareImage;
    private String shareContent;

    public Config getConfig() {
        return config;
    }

    public void setShareImage(UMImage image) {
        shareImage = image;
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    /**
     * Opens the system share sheet; the listener gets 200 when it opened, 40000 otherwise.
     */
    public void directShare(Context context, SHARE_MEDIA media,
            SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        UMWXHandler handler = config.handlers.get(media);
        StringBuilder text = new StringBuilder(shareContent == null ? "" : shareContent.trim());
        if (handler != null && handler.contentUrl != null) {
            text.append('\n').append(handler.contentUrl);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (handler != null && handler.title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, handler.title);
        }
        if (shareImage != null) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareImage.url));
        }
        Intent chooser = Intent.createChooser(send, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int eCode = 200;
        try {
            // Umeng sends the share through the chosen platform's app, but this stub only starts
            // the system chooser. So 200 means the chooser opened, not that anything was shared.
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            eCode = 40000;
        }
        listener.onComplete(media, eCode, new SocializeEntity());
    }
}
