/*
 * Supplies the values that sign each request. createTimestamp gives the time, createSerialId
 * extends that time with a counter, and getVerifyData hashes the command, both values and the
 * shared key. The request must carry the same timestamp and serialId that were hashed, or the
 * signature cannot match.
 */
package com.talromex.kuqi.controller;

import com.talromex.kuqi.controller.request.RequestFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * The common fields of a request: its timestamp, a serial id unique to the request, and the
 * verifyData signature the server checks: md5 hex of command + timestamp + serialId + KEY.
 */
public final class VerifyDataUtils {

    /**
     * Shared by all threads; incrementAndGet gives each call a distinct number without locking.
     */
    private static final AtomicInteger sequence = new AtomicInteger();

    private VerifyDataUtils() {
    }

    /** The local time as yyyyMMddHHmmss. */
    public static String createTimestamp() {
        // A new SimpleDateFormat is made on every call because instances are not thread safe.
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** The timestamp followed by a per-process sequence number, so no two requests share it. */
    public static String createSerialId(String timestamp) {
        // The counter is taken modulo 1000000 and padded to six digits. For example, the 42nd call
        // appends 000042, and the value wraps back to 000000 after 999999.
        return timestamp + String.format(Locale.US, "%06d", sequence.incrementAndGet() % 1000000);
    }

    public static String getVerifyData(String command, String timestamp, String serialId) {
        String text = command + timestamp + serialId + RequestFactory.KEY;
        // encodeHex turns md5's 16 bytes into 32 lowercase hex characters.
        return new String(Hex.encodeHex(DigestUtils.md5(text)));
    }
}
