/*
 * Lets the user share a song or free text to WeChat, either as a chat message or to Moments. Each
 * public entry point opens a CustomDialog listing share_items: index 0 routes to the chat target
 * WEIXIN and index 1 to the Moments target WEIXIN_CIRCLE. The chosen path configures a
 * social-share controller with both WeChat handlers, the app icon image, the text and a link URL.
 * It then sends straight to the chosen target. Any result code other than 200 shows a "share
 * canceled" toast.
 */
package com.talromex.kuqi.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.ToastUtils;
import com.talromex.xj.koznak.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMWXHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

public class ShareUtils {

    /**
     * Free-text path: shareContent is sent as is, and contentUrl becomes the link opened from the
     * shared item.
     */
    private static void weixinShare(final Context context, final String shareContent,
            final String contentUrl, final SHARE_MEDIA shareMedia) {
        final UMSocialService mController = UMServiceFactory.getUMSocialService(
                "com.umeng.share", RequestType.SOCIAL);

        // 添加微信平台，contentUrl为点开微信分享信息跳转的链接
        final UMWXHandler wxHandler = mController.getConfig().supportWXPlatform(context,
                "YOUR_WEIXIN_APP_ID", contentUrl);
        wxHandler.setWXTitle(context.getString(R.string.app_name));

        // 添加微信朋友圈
        final UMImage mUMImgBitmap = new UMImage(context, TaskController.APP_ICON_ADDRESS);
        mController.setShareImage(mUMImgBitmap);
        mController.setShareContent(shareContent);
        final UMWXHandler circleHandler = mController.getConfig().supportWXCirclePlatform(context,
                "YOUR_WEIXIN_APP_ID", contentUrl);
        circleHandler.setCircleTitle(context.getString(R.string.app_name));

        // Sends directly to shareMedia with no platform picker of its own, since the dialog
        // already chose the target.
        mController.directShare(context, shareMedia, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(final SHARE_MEDIA platform, final int eCode,
                    final SocializeEntity entity) {

                // Every non-200 code, failures included, is reported as canceled; a 200 result
                // gives no feedback.
                if (eCode != 200) {
                    // "分享取消"
                    ToastUtils.show(context, R.string.share_canceled, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Song path: the text is two spaces, the singer, " - " and the song name. For example, singer
     * A and song B give "  A - B", and the Moments title is the app name followed by the same
     * text.
     */
    private static void weixinShare(final Context context, final String songName,
            final String singerName, final String contentUrl, final SHARE_MEDIA shareMedia) {
        final UMSocialService mController = UMServiceFactory.getUMSocialService(
                "com.umeng.share", RequestType.SOCIAL);

        // 添加微信平台，contentUrl为点开微信分享信息跳转的链接
        final UMWXHandler wxHandler = mController.getConfig().supportWXPlatform(context,
                "YOUR_WEIXIN_APP_ID", contentUrl);
        wxHandler.setWXTitle(context.getString(R.string.app_name));

        // 添加微信朋友圈
        final UMImage mUMImgBitmap = new UMImage(context, TaskController.APP_ICON_ADDRESS);
        mController.setShareImage(mUMImgBitmap);

        mController.setShareContent("  " + singerName + " - " + songName);
        final UMWXHandler circleHandler = mController.getConfig().supportWXCirclePlatform(context,
                "YOUR_WEIXIN_APP_ID", contentUrl);
        circleHandler.setCircleTitle(context.getString(R.string.app_name) + "  " + singerName + " - "
                + songName);

        mController.directShare(context, shareMedia, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(final SHARE_MEDIA platform, final int eCode,
                    final SocializeEntity entity) {

                if (eCode != 200) {
                    // "分享取消"
                    ToastUtils.show(context, R.string.share_canceled, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * The "Talk" overloads target the WEIXIN chat. The plain weixinShare overloads with three or
     * four arguments target WEIXIN_CIRCLE.
     */
    private static void weixinShareTalk(final Context context, final String songName,
            final String singerName, final String contentUrl) {
        weixinShare(context, songName, singerName, contentUrl, SHARE_MEDIA.WEIXIN);
    }

    private static void weixinShare(final Context context, final String songName,
            final String singerName, final String url) {
        weixinShare(context, songName, singerName, url, SHARE_MEDIA.WEIXIN_CIRCLE);
    }

    private static void weixinShareTalk(final Context context, final String shareContent,
            final String contentUrl) {
        weixinShare(context, shareContent, contentUrl, SHARE_MEDIA.WEIXIN);
    }

    private static void weixinShare(final Context context, final String shareContent,
            final String contentUrl) {
        weixinShare(context, shareContent, contentUrl, SHARE_MEDIA.WEIXIN_CIRCLE);
    }

    /**
     * A null song is ignored silently and no dialog is shown; the Song overload behaves the same
     * way.
     */
    public static void selectPlatformThenShare(final Activity activity, final LocalSong song,
            final String url) {
        if (null != song) {
            selectPlatformThenShare(activity, song.musicName, song.artist, url);
        }
    }

    public static void selectPlatformThenShare(final Activity activity, final Song song,
            final String url) {
        if (null != song) {
            selectPlatformThenShare(activity, song.getsName(), song.getSingerName(), url);
        }
    }

    /**
     * Ad text takes the free-text path, so it is shared verbatim without the singer and song
     * formatting.
     */
    public static void selectPlatformThenShareAd(final Activity activity, final String shareContent,
            final String url) {
        selectPlatformThenShare(activity, shareContent, url);
    }

    private static void selectPlatformThenShare(final Activity activity, final String shareContent, final String url) {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setTitle(R.string.share);
        builder.setItems(R.array.share_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // which is the row index in share_items: 0 means chat, 1 means Moments, and any
                // other row does nothing.
                switch (which) {
                    case 0:
                        weixinShareTalk(activity, shareContent, url);
                        break;
                    case 1:
                        weixinShare(activity, shareContent, url);
                        break;
                    default:
                        break;
                }
            }
        });
        CustomDialog dialog = builder.create();
        // Tapping outside the dialog closes it without sharing.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Same dialog as the free-text version, but it keeps the song name and singer separate so the
     * song path can format them.
     */
    private static void selectPlatformThenShare(final Activity activity, final String songName, final String singer, final String url) {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setTitle(R.string.share);
        builder.setItems(R.array.share_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case 0:
                        weixinShareTalk(activity, songName, singer, url);
                        break;
                    case 1:
                        weixinShare(activity, songName, singer, url);
                        break;
                    default:
                        break;
                }
            }
        });
        CustomDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
