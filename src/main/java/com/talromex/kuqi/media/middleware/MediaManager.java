/*
 * Builds local HTTP URLs that let songs be fetched by ID from an in-process MediaHTTPServer. The
 * single shared instance starts that server lazily on first use, on the first free port from 10000
 * upward, and restarts it if it has stopped. Each URL is the server's reported host and port plus
 * "/music/" and the form-encoded song ID.
 */
package com.talromex.kuqi.media.middleware;

import android.content.Context;

import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class MediaManager {
    /**
     * Created once by getInstance and never reset, so every caller shares one server.
     */
    private static MediaManager instance = null;
    private Context context;
    private MediaHTTPServer mediaHTTPServer = null;

    /**
     * Synchronized so that two concurrent first calls cannot both construct an instance; later
     * calls ignore their context argument and return the first instance.
     */
    public static synchronized MediaManager getInstance(final Context context) {
        if (instance == null) {
            instance = new MediaManager(context);
        }
        return instance;
    }
    private MediaManager(final Context context) {
        this.context = context;
    }
    public String getLocalHTTPURL(Song item) throws UnsupportedEncodingException {
        String url = null;
        if (checkMediaHTTPServer(context)) {
            url = "http://" + mediaHTTPServer.getHostname() + ":" + mediaHTTPServer.getPort() + getHttpRequestUri(item);
        }
        return url;
    }

    public String getLocalHTTPURL(LocalSong item) throws UnsupportedEncodingException {
        String url = null;
        if (checkMediaHTTPServer(context)) {
            url = "http://" + mediaHTTPServer.getHostname() + ":" + mediaHTTPServer.getPort() + getHttpRequestUri(item);
        }
        return url;
    }

    /**
     * mediaHTTPServer 是否启动。
     */
    private boolean checkMediaHTTPServer(final Context context) {
        if (!isMediaHTTPServerRunning()) {
            // Ports are tried in ascending order. An exception from the constructor or start() on
            // a port drops that server and moves to the next port, and the first success ends the
            // loop.
            for (int port = 10000; port < 65535; port++) {
                try {
                    mediaHTTPServer = new MediaHTTPServer(context, "127.0.0.1", port);
                    mediaHTTPServer.start();
                    break;
                } catch (Exception e) {
                    mediaHTTPServer = null;
                    // if port is occupied, a new port should be tried to start.
                }
            }

            // Every port failed, so the caller gets false and then a null URL.
            if (!isMediaHTTPServerRunning()) {
                return false;
            }
        }

        return true;
    }

    private static String getHttpRequestUri(String songId) throws UnsupportedEncodingException {
        return "/music/" + encode(songId);
    }
    public static String getHttpRequestUri(final LocalSong item)
            throws UnsupportedEncodingException {
        return getHttpRequestUri(item.songId);
    }

    public static String getHttpRequestUri(final Song item) throws UnsupportedEncodingException {
        return getHttpRequestUri(item.getsId());
    }

    /**
     * urlCode 编码函数。
     */
    private static String encode(String src) throws UnsupportedEncodingException {
        // Form encoding turns a space into "+" and non-ASCII characters into UTF-8 percent
        // escapes, e.g. "a b" becomes "a+b".
        return URLEncoder.encode(src, "UTF-8");
    }

    /**
     * A server that exists but is no longer alive counts as stopped, which makes the next URL
     * request start a new one.
     */
    private boolean isMediaHTTPServerRunning() {
        if (mediaHTTPServer == null) {
            return false;
        } else {
            return mediaHTTPServer.isAlive();
        }
    }
}
