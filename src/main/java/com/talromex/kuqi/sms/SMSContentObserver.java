/*
 * Watches the SMS provider and, on each change, reads the newest message. If that message is
 * unread, in the inbox and contains both keyword fields, the text between the start keyword and
 * the first full-width comma is taken as a verification code. The code is posted to the handler as
 * message HANDLER_SET_VALIDEDITTEXT with the code as its obj. The same handler passed to the
 * constructor also receives the ContentObserver callbacks.
 */
package com.talromex.kuqi.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

public class SMSContentObserver extends ContentObserver {

    /**
     * A message counts only if both keywords appear in it, and the code is read immediately after
     * smsStartKeyWords.
     */
    private final String smsStartKeyWords = "您好！验证码为";
    private final String smsAppInfoKeyWord = "麦西来普微信公众号maxrap10086";
    private Context mContext;
    private Handler mHandler;
    public static final int HANDLER_SET_VALIDEDITTEXT = 0;
    public static final String SMS_URI_ALL = "content://sms/";
    public static final String SMS_URI_INBOX = "content://sms/inbox";

    public SMSContentObserver(final Handler h, final Context ctx) {
        super(h);
        mContext = ctx;
        mHandler = h;
    }

    @Override
    public void onChange(final boolean selfChange) {
        super.onChange(selfChange);
        // Null when the newest message is not an unread inbox one, and the change is then ignored.
        SmsInfo sms = getLastInSmsInfo(mContext);
        if (sms != null && isVaildMessage(sms)) {
            String validCode = getValidCodeFromMessage(sms);
            mHandler.obtainMessage(HANDLER_SET_VALIDEDITTEXT, validCode).sendToTarget();
        }

    }

    private SmsInfo getLastInSmsInfo(final Context ctx) {

        Uri uri = Uri.parse(SMS_URI_ALL);

        SmsInfo smsInfo = null;

        String[] projection = new String[] { "_id", "address", "person", "body", "date", "type",
                "read" };
        // The sort order "date desc limit 1" asks the provider for only the newest message across
        // all boxes.
        Cursor cusor = ctx.getContentResolver().query(uri, projection, null, null, "date desc limit 1");
        if (cusor == null) {
            return null;
        }

        int idColumn = cusor.getColumnIndex("_id");
        int nameColumn = cusor.getColumnIndex("person");
        int phoneNumberColumn = cusor.getColumnIndex("address");
        int smsbodyColumn = cusor.getColumnIndex("body");
        int dateColumn = cusor.getColumnIndex("date");
        int typeColumn = cusor.getColumnIndex("type");
        int readColunm = cusor.getColumnIndex("read");

        if (cusor != null) {
            if (cusor.moveToNext()) {
                // Only type "1" with read "0" qualifies. A newest message that was sent or already
                // read yields null, even if an older unread message exists.
                if (isUnreadInBoxType(cusor.getString(typeColumn), cusor.getString(readColunm))) {
                    smsInfo = new SmsInfo();
                    smsInfo.setId(cusor.getString(idColumn));
                    smsInfo.setName(cusor.getString(nameColumn));
                    smsInfo.setDate(cusor.getString(dateColumn));
                    smsInfo.setPhoneNumber(cusor.getString(phoneNumberColumn));
                    smsInfo.setSmsbody(cusor.getString(smsbodyColumn));
                    smsInfo.setType(cusor.getString(typeColumn));
                    smsInfo.setRead(cusor.getString(readColunm));
                }
            }
        }
        cusor.close();
        return smsInfo;

    }

    /**
     * Sets read to 1 on the row whose _id matches this message.
     */
    private void setSmsRead(SmsInfo smsInfo, final Context ctx) {
        Uri uri = Uri.parse(SMS_URI_ALL);
        ContentValues values = new ContentValues();
        values.put("read", 1);
        ctx.getContentResolver().update(uri, values, "_id=?",
                new String[] { smsInfo.getId() });
    }

    private boolean isUnreadInBoxType(String type, String read) {
        String inBoxType = "1";
        String unRead = "0";
        if (inBoxType.equals(type) && unRead.equals(read)) {
            return true;
        }
        return false;
    }

    private boolean isVaildMessage(SmsInfo smsInfo) {
        String smsBody = smsInfo.getSmsbody();
        // Plain substring tests, so the order and position of the two keywords in the body do not
        // matter.
        return smsBody.contains(smsAppInfoKeyWord) && smsBody.contains(smsStartKeyWords);

    }

    /**
     * For example, a body with the start keyword followed by "1234，" and more text yields "1234".
     * The end is the first full-width comma anywhere in the body.
     */
    private String getValidCodeFromMessage(SmsInfo smsInfo) {
        String smsBody = smsInfo.getSmsbody();
        String validCode = (String) smsBody.subSequence(smsBody.indexOf(smsStartKeyWords) + smsStartKeyWords.length(),
                smsBody.indexOf("，"));
        return validCode;
    }

}
